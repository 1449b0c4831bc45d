package com.example.myapplication1.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.myapplication1.R
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.license.LicenseGate
import com.example.myapplication1.ui.components.HostChooser
import java.text.DateFormat
import java.util.Date

@Composable
fun XtreamParametersPage(playlistId: String, entry: FocusRequester, gate: DialogGate) {
    val playlists by PlaylistStore.playlists.collectAsStateWithLifecycle()
    val playlist = playlists.firstOrNull { it.id == playlistId }
    val scope = rememberCoroutineScope()

    // The field whose editor is open, and edit buffers for the line's fields;
    // the buffers start from the stored values.
    val editing = remember { mutableStateOf<LineField?>(null) }
    // Each buffer is keyed on its stored value, so when the stored value changes, for example
    // after apply saves it, the buffer restarts from the new value and drops any unsaved text in
    // that field.
    val host = remember(playlist?.host) { mutableStateOf(playlist?.host.orEmpty()) }
    val username = remember(playlist?.username) { mutableStateOf(playlist?.username.orEmpty()) }
    val password = remember(playlist?.password) { mutableStateOf(playlist?.password.orEmpty()) }
    val note = remember { mutableStateOf<String?>(null) }

    // Resolved here because stringResource is composable and cannot be called inside the click and
    // edit callbacks.
    val outputFormatChanged = stringResource(R.string.output_format_note)
    val setFeedback = stringResource(R.string.press_apply)
    val saved = remember { mutableStateOf(false) }

    // While no editor is open, focus goes to the last focused row, or to the
    // page's entry when there is none.
    val rowFocus = localRowFocus.current
    // Focus is taken only while no editor is open, so an open editor keeps focus.
    if (editing.value == null) {
        TakeFocus(rowFocus?.last ?: entry, playlistId)
    }

    // Keyed on the open field, so the effect is disposed and run again each time an editor opens,
    // closes or switches field.
    DisposableEffect(editing.value) { gateEffect(gate, editing) }
    // The early return comes after TakeFocus and the DisposableEffect, so both still run when the
    // playlist has been removed while this page is open.
    if (playlist == null) {
        SettingsList { item(key = "gone") { CenteredNote(R.string.playlist_removed_note) } }
        return
    }

    // Only the three line fields wait for apply. Output format and the include toggles are saved
    // as soon as they are clicked.
    val fieldsChanged = host.value != playlist.host ||
        username.value != playlist.username ||
        password.value != playlist.password

    Box(modifier = Modifier.fillMaxSize()) {
        SettingsList(
            modifier = Modifier.settingsFocusEntry(entry),
            content = {
                item(key = "header") { PageHeader(R.string.playlist_xtream) }
                item(key = "host") {
                    // A host that LicenseGate has a name for shows that name. Otherwise the raw
                    // host is shown, and a blank host shows the not-set text.
                    SettingRow(
                        title = stringResource(R.string.server_address),
                        onClick = { editing.value = LineField.Host },
                        value = LicenseGate.nameOf(host.value)
                            ?: host.value.ifBlank { null }
                            ?: stringResource(R.string.not_set),
                    )
                }
                item(key = "user") {
                    SettingRow(
                        title = stringResource(R.string.username),
                        onClick = { editing.value = LineField.Username },
                        value = username.value.ifBlank { null }
                            ?: stringResource(R.string.not_set),
                    )
                }
                item(key = "password") {
                    SettingRow(
                        title = stringResource(R.string.password),
                        onClick = { editing.value = LineField.Password },
                        // Masked, so the stored password is not shown in the list.
                        value = if (password.value.isBlank()) {
                            stringResource(R.string.not_set)
                        } else {
                            "•".repeat(password.value.length)
                        },
                    )
                }
                item(key = "format") {
                    SettingRow(
                        title = stringResource(R.string.output_format),
                        onClick = {
                            PlaylistStore.update(
                                playlist.copy(outputFormat = playlist.outputFormat.other),
                            )
                            Catalogs.refresh()
                            note.value = outputFormatChanged.format(playlist.outputFormat.other.label)
                        },
                        value = playlist.outputFormat.label,
                    )
                }
                item(key = "include-live") {
                    SettingRow(
                        title = stringResource(R.string.include_live),
                        onClick = {
                            PlaylistStore.update(
                                playlist.copy(includeLiveTv = !playlist.includeLiveTv),
                            )
                            Catalogs.refresh()
                        },
                        checked = playlist.includeLiveTv,
                    )
                }
                item(key = "include-vod") {
                    SettingRow(
                        title = stringResource(R.string.include_vod),
                        onClick = {
                            PlaylistStore.update(
                                playlist.copy(includeVod = !playlist.includeVod),
                            )
                            Catalogs.refresh()
                        },
                        checked = playlist.includeVod,
                        value = stringResource(R.string.include_vod_note),
                    )
                }
                item(key = "apply") {
                    applyRow(
                        fieldsChanged, scope, host, username, password,
                        playlist, saved, note,
                    )
                }
                item(key = "expiry") {
                    // This row is read-only: it is disabled and its click does nothing.
                    SettingRow(
                        title = stringResource(R.string.expiration_date),
                        onClick = {},
                        value = playlist.expiresAtSeconds?.let {
                            // expiresAtSeconds is in seconds, but Date takes milliseconds, so
                            // 1_700_000_000 becomes 1_700_000_000_000. The date is formatted in
                            // the default locale's style.
                            DateFormat.getDateInstance().format(Date(it * 1000))
                        } ?: stringResource(R.string.unknown),
                        enabled = false,
                    )
                }
                note.value?.let { text -> item(key = "note") { Note(text) } }
            },
        )

        editing.value?.let { field ->
            val hosts = LicenseGate.hosts
            // The chooser is used only when LicenseGate offers hosts. With an empty list, the host
            // is typed in the plain editor like the other fields.
            if (field == LineField.Host && hosts.isNotEmpty()) {
                HostChooser(
                    hosts = hosts,
                    current = host.value,
                    onPick = { chosen ->
                        host.pickHost(setFeedback, editing, note, chosen)
                    },
                    onDismiss = { editing.value = null },
                )
            } else {
                FieldEditor(
                    label = stringResource(field.label),
                    value = when (field) {
                        LineField.Host -> host.value
                        LineField.Username -> username.value
                        LineField.Password -> password.value
                    },
                    onValueChange = { value ->
                        field.editField(
                            setFeedback, host, username, password, editing, note, value,
                        )
                    },
                    onDismiss = { editing.value = null },
                )
            }
        }
    }
}
