package com.example.myapplication1.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import com.example.myapplication1.R
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.OutputFormat
import com.example.myapplication1.data.Playlist
import com.example.myapplication1.data.license.LicensedHost
import com.example.myapplication1.ui.theme.MoodColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// While a field editor is open, dismissing the page closes the editor instead.
private fun DisposableEffectScope.closeEditorOnDismiss(
    gate: DialogGate,
    editing: MutableState<LineField?>,
): DisposableEffectResult {
    // Returning true tells the gate this dismiss was used to close the editor. Returning false
    // lets the page close as usual.
    gate.onDismiss = {
        if (editing.value != null) {
            editing.value = null
            true
        } else {
            false
        }
    }
    // Clears the handler when this leaves composition, so the gate never calls back into an editor
    // that is gone.
    return onDispose { gate.onDismiss = null }
}

@Composable
private fun LazyItemScope.applyChangesItem(
    playlistIsXtream: Boolean,
    scope: CoroutineScope,
    dns: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    playlist: Playlist,
    checking: MutableState<Boolean>,
    notice: MutableState<String?>,
) {
    val applyLabel = stringResource(R.string.apply_changes)
    val applyNote = when {
        checking.value -> stringResource(R.string.checking_line)
        playlistIsXtream -> stringResource(R.string.apply_note_signin)
        else -> stringResource(R.string.apply_note_reload)
    }
    // The keys are the state holders, not their values, so the lambda reads the latest typed text
    // when it is clicked.
    val onApply: () -> Unit = remember(scope, dns, username, password, playlist) {
        {
            // Ignores clicks while a check is running, so one save cannot start twice.
            if (!checking.value) {
                checking.value = true
                notice.value = null
                scope.launch {
                    // The server and username are trimmed but the password is kept exactly as
                    // typed.
                    val updated = Playlist(
                        id = playlist.id,
                        name = playlist.name,
                        kind = Playlist.Kind.XTREAM,
                        serverUrl = dns.value.trim(),
                        username = username.value.trim(),
                        password = password.value,
                    )
                    // Check the login before saving it.
                    if (Catalogs.isXtream(updated)) {
                        val result = xtreamInfo(updated)
                        // When the login check fails, nothing is saved. The error message is shown
                        // and checking is cleared so the user can try again.
                        if (result.isFailure) {
                            notice.value = result.exceptionOrNull()?.message
                            checking.value = false
                            return@launch
                        }
                    }
                    // Saves first, then reloads the catalog and drops the player session for this
                    // playlist id.
                    Repositories.playlist.savePlaylist(updated)
                    safeReload { Catalogs.reload(updated.id) }
                    PlayerSession.invalidateFor(updated.id)
                    notice.value = null
                    checking.value = false
                }
            }
        }
    }
    SettingRow(
        title = applyLabel,
        subtitle = applyNote,
        onClick = onApply,
        highlighted = playlistIsXtream,
    )
}

private fun onHostPicked(
    picked: LicensedHost,
    unsavedNote: String,
    host: MutableState<String>,
    editing: MutableState<LineField?>,
    notice: MutableState<String?>,
) {
    host.value = picked.url
    editing.value = null
    // The new host is held only in page state until Apply, so the notice marks it as unsaved.
    notice.value = unsavedNote
}

private fun onFieldCommitted(
    field: LineField,
    typed: String,
    unsavedNote: String,
    host: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    editing: MutableState<LineField?>,
    notice: MutableState<String?>,
) {
    when (field) {
        LineField.Host -> host.value = typed
        LineField.Username -> username.value = typed
        LineField.Password -> password.value = typed
    }
    editing.value = null
    notice.value = unsavedNote
}

private val OutputFormat.labelled: String
    get() = label

@Composable
private fun DragHandle(lifted: Boolean) {
    Icon(
        imageVector = Icons.Filled.Reorder,
        contentDescription = if (lifted) {
            stringResource(R.string.moving_group)
        } else {
            stringResource(R.string.hold_ok_to_move)
        },
        modifier = Modifier.size(24.dp),
        tint = if (lifted) MoodColors.gold else MoodColors.textTertiary,
    )
}
