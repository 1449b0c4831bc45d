package com.example.myapplication1.data.xtream

import java.net.URL

/**
 * Allows only http or https, never an https-to-http downgrade; sameHostOnly also requires matching
 * hosts.
 */
fun canFollowRedirect(from: URL, to: URL, sameHostOnly: Boolean = false): Boolean {
    val scheme = to.protocol.lowercase()
    return (scheme == "http" || scheme == "https") &&
        !(from.protocol.equals("https", ignoreCase = true) && scheme == "http") &&
        (!sameHostOnly || from.host.equals(to.host, ignoreCase = true))
}
