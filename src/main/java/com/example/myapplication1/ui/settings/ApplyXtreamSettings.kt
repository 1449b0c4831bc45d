/*
 * Checks the entered Xtream server, username and password against the panel. If they are accepted,
 * it repoints the playlist to them and reloads the catalogue. The outcome text goes into note, and
 * applying is reset to false on every path.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.runtime.MutableState

import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.Playlist
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.xtream.XtreamApi
import com.example.myapplication1.data.xtream.XtreamCredentials

internal suspend fun applyXtreamSettings(
    host: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    playlist: Playlist,
    note: MutableState<String?>,
    applying: MutableState<Boolean>,
) {
    val creds = XtreamCredentials(
        host = XtreamCredentials.normalizeHost(host.value),
        username = username.value.trim(),
        password = password.value.trim(),
    )
    if (!creds.isComplete) {
        note.value = "Fill in the server, username and password first."
        applying.value = false
        return
    }
    // Any exception from authenticate becomes the failure branch. Its message is shown, or a fixed
    // text if it has none.
    val verified = runCatching { XtreamApi(creds).authenticate() }
    val message = verified.fold(
        onSuccess = { account ->
            PlaylistStore.repoint(playlist, creds, account)
            Catalogs.refresh()
            Catalogs.warmUp()
            "Applied. The catalogue is reloading."
        },
        onFailure = { failure -> failure.message ?: "The panel refused the line." },
    )
    note.value = message
    applying.value = false
}
