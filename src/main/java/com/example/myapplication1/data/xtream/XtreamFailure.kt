package com.example.myapplication1.data.xtream

import com.example.myapplication1.R
import com.example.myapplication1.data.Network
import com.example.myapplication1.data.SettingsStore
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * A sign-in failure as text for the user.
 * Offline is reported first, whatever the failure was.
 * An [XtreamException] carries the panel's own message.
 */
fun Throwable.signInMessage(host: String): String {
    if (!Network.isOnline()) return SettingsStore.text(R.string.no_internet)
    // An XtreamException is checked before the when below, so the panel's own message is shown;
    // one without a message reads as a refused connection.
    if (this is XtreamException) return message ?: SettingsStore.text(R.string.connection_refused)
    // UnknownHostException, SocketTimeoutException and SSLException are all IOExceptions, so
    // IOException has to stay below them or it would catch them first.
    return when (this) {
        is UnknownHostException -> SettingsStore.text(
            R.string.host_not_found, host, message ?: SettingsStore.text(R.string.name_didnt_resolve)
        )
        is SocketTimeoutException -> SettingsStore.text(R.string.host_timeout, host)
        is SSLException -> SettingsStore.text(R.string.ssl_failed, host)
        is IOException -> SettingsStore.text(R.string.host_unreachable, host)
        else -> SettingsStore.text(R.string.sign_in_went_wrong)
    }
}
