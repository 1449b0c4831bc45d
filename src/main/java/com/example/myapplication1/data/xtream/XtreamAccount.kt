/*
 * Holds an account's status, expiry, trial flag, connection counts and server timezone, and turns
 * a rejecting status into a message from the string resources.
 */
package com.example.myapplication1.data.xtream

import com.example.myapplication1.R
import com.example.myapplication1.data.SettingsStore

/**
 * Status matching ignores case, so "Banned" gets the banned text; any other status gives no
 * rejection.
 */
data class XtreamAccount(
    val username: String,
    val status: String,
    val expiresAtSeconds: Long?,
    val isTrial: Boolean,
    val activeConnections: Int,
    val maxConnections: Int,
    val serverTimezone: String?
) {
    /** Message for account states that reject the line, or null. */
    val rejection: String?
        get() = when (status.lowercase()) {
            "banned" -> SettingsStore.text(R.string.line_banned)
            "expired" -> SettingsStore.text(R.string.line_expired)
            "disabled" -> SettingsStore.text(R.string.line_disabled)
            else -> null
        }
}
