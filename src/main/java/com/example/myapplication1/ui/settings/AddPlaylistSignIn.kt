package com.example.myapplication1.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.xtream.XtreamApi
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.data.xtream.signInMessage

/** Verifies new Xtream credentials, then saves the playlist and refreshes all catalogs. */
internal suspend fun addPlaylistAfterSignIn(
    credentials: XtreamCredentials,
    draft: PlaylistDraft,
    onDone: (String) -> Unit,
    added: String,
    error: MutableState<String?>,
    checking: MutableState<Boolean>,
) {
    // Nothing is stored unless authenticate succeeds; any exception it throws becomes an error
    // message instead.
    runCatching { XtreamApi(credentials).authenticate() }
        .onSuccess { account ->
            PlaylistStore.add(
                draft.name.trim(),
                credentials.host,
                credentials.username,
                credentials.password,
                account.expiresAtSeconds,
            )
            Catalogs.updateAll()
            onDone(added)
        }
        .onFailure {
            error.value = it.signInMessage(credentials.host)
            // checking is cleared only on failure; the success path ends through onDone.
            checking.value = false
        }
}

/**
 * Signs in to [host] with [username] and [password] and, once the panel accepts the line, adds it
 * as the playlist [name]. Null when the playlist was added, else the message to show.
 */
internal suspend fun addPlaylistByLogin(name: String, host: String, username: String, password: String): String? {
    val error = mutableStateOf<String?>(null)
    addPlaylistAfterSignIn(
        XtreamCredentials(XtreamCredentials.normalizeHost(host), username, password),
        PlaylistDraft(name = name),
        onDone = {},
        added = "",
        error = error,
        checking = mutableStateOf(true),
    )
    return error.value
}
