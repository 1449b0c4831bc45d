package com.example.myapplication1.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.LogosPriority
import com.example.myapplication1.data.Playlist
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.license.LicenseGate
import kotlinx.coroutines.launch

@Composable
fun PlaylistPage(
    playlistId: String,
    entry: FocusRequester,
    gate: DialogGate,
    onOpenXtream: () -> Unit,
    onOpenGroups: (CatalogSection) -> Unit,
    onDeleted: () -> Unit,
) {
    // Stores the edited copy of a playlist.
    fun save(target: Playlist, change: Playlist.() -> Playlist) {
        PlaylistStore.update(target.change())
    }

    val playlists by PlaylistStore.playlists.collectAsStateWithLifecycle()
    val playlist = playlists.firstOrNull { it.id == playlistId }
    val scope = rememberCoroutineScope()
    var editingName by remember { mutableStateOf(false) }
    var logosOpen by remember { mutableStateOf(false) }
    var updateIntervalOpen by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    val progress by Catalogs.refreshProgress.collectAsStateWithLifecycle()
    // Take focus only while no dialog is open: the last focused row if
    // there is one, otherwise the entry row.
    val anyDialog = editingName || logosOpen || updateIntervalOpen || askDelete
    val rows = LocalRowFocus.current
    // Focus is only requested while no dialog is open, so a dialog keeps focus while it is
    // showing.
    if (!anyDialog) {
        TakeFocus(rows?.last ?: entry, playlistId)
    }
    // Tell the gate whether one of this page's dialogs is up.
    DisposableEffect(editingName, logosOpen, updateIntervalOpen, askDelete) {
        gate.open = editingName || logosOpen || updateIntervalOpen || askDelete
        onDispose { gate.open = false }
    }

    // All state and effects above are created before this early return, so they keep the same
    // order whether or not the playlist exists.
    if (playlist == null) {
        // No playlist with this id, e.g. it was deleted.
        SettingsList { item("gone") { Note("This playlist no longer exists.") } }
        return
    }

    Box(Modifier.fillMaxSize()) {
        SettingsList(Modifier.settingsFocusEntry(entry)) {
            item("header") { SectionHeader(playlist.name) }

            // Off is the whole-playlist toggle; the per-section hidden groups
            // below are separate.
            item("enable") {
                val on = playlist.enabled
                SettingRow(
                    title = stringResource(R.string.enable_playlist),
                    onClick = { save(playlist) { copy(enabled = !enabled) } },
                    value = stringResource(R.string.enable_playlist_note),
                    checked = on,
                )
            }

            item("name") {
                SettingRow(
                    stringResource(R.string.playlist_name),
                    onClick = { editingName = true },
                    value = playlist.name,
                )
            }
            item("logos") {
                SettingRow(
                    stringResource(R.string.playlist_logos),
                    onClick = { logosOpen = true },
                    value = stringResource(playlist.logos.label),
                )
            }
            item("xtream") {
                // The name if it is one we recognise, otherwise the host.
                val provider = LicenseGate.nameOf(playlist.host)
                    ?: playlist.host.ifBlank { stringResource(R.string.not_set) }
                SettingRow(
                    stringResource(R.string.xtream_parameters),
                    onClick = onOpenXtream,
                    value = provider,
                )
            }

            // One row per section this playlist carries; each opens that
            // section's groups.
            item("groups-header") { SectionHeader(stringResource(R.string.groups)) }
            // Sections the playlist does not carry get no row at all.
            for (section in CatalogSection.entries.filter { playlist.carries(it) }) {
                item("groups-${section.name}") {
                    // hiddenGroups holds entries for every section. Only those starting with this
                    // section's groupPrefix are counted for this row.
                    val hiddenHere = playlist.hiddenGroups.count { it.startsWith(section.groupPrefix) }
                    SettingRow(
                        stringResource(section.label),
                        onClick = { onOpenGroups(section) },
                        value = if (hiddenHere == 0) {
                            stringResource(R.string.every_group_shown)
                        } else {
                            stringResource(R.string.groups_hidden, hiddenHere)
                        },
                    )
                }
            }

            item("update-header") { SectionHeader(stringResource(R.string.maintenance)) }
            item("interval") {
                SettingRow(
                    stringResource(R.string.update_interval),
                    onClick = { updateIntervalOpen = true },
                    value = playlist.updateIntervalHours.toString(),
                )
            }
            item("update-on-start") {
                val update_on_start = playlist.updateOnStart
                SettingRow(
                    stringResource(R.string.update_on_start),
                    onClick = { save(playlist) { copy(updateOnStart = !updateOnStart) } },
                    checked = update_on_start,
                )
            }
            item("update-now") {
                val context = LocalContext.current
                // This scope belongs to this row's composition, so a refresh launched here is
                // cancelled when the row leaves composition.
                val updateScope = rememberCoroutineScope()
                // A tap starts a refresh only while progress is null, so tapping during a running
                // refresh does nothing. The row shows the progress while a refresh runs, then the
                // last update time, then the never-updated text if relativeTime gives null.
                SettingRow(
                    stringResource(R.string.update_now),
                    onClick = {
                        if (progress == null) {
                            updateScope.launch {
                                Catalogs.refresh(playlist, trigger = "manual")
                                // Say why an update was skipped or failed; otherwise clear the note.
                                val reason = Catalogs.lastRefresh.value?.reason
                                // Reasons outside the two listed groups clear the note, the same
                                // as a successful run.
                                note = when (reason) {
                                    null -> null
                                    RefreshReason.NO_HOST,
                                    RefreshReason.NO_CREDENTIALS,
                                    RefreshReason.NOTHING_ENABLED,
                                    RefreshReason.EMPTY,
                                    -> context.getString(R.string.update_skipped, context.getString(reason.label))
                                    RefreshReason.HTTP_FAILED, RefreshReason.EXCEPTION ->
                                        context.getString(R.string.error_warning) + ": " + context.getString(reason.label)
                                    else -> null
                                }
                            }
                        }
                    },
                    value = progress?.toString()
                        ?: relativeTime(Catalogs.state.value.lastUpdatedMs)
                        ?: stringResource(R.string.never_updated),
                )
            }

            item("delete") {
                SettingRow(
                    stringResource(R.string.delete_playlist),
                    onClick = { askDelete = true },
                    value = stringResource(R.string.delete_playlist_note),
                )
            }

            // The note row is added only when a note is set, and always last.
            note?.let { item("note") { Note(it) } }
        }

        if (editingName) {
            // A blank entry keeps the current name, so a playlist name is never saved empty.
            FieldEditor(
                "Playlist name",
                playlist.name,
                onChange = { value ->
                    save(playlist) { copy(name = value.ifBlank { name }) }
                    editingName = false
                },
                onDismiss = { editingName = false },
            )
        }
        if (logosOpen) {
            // Labels follow the order of LogosPriority.entries, so a picked index maps straight
            // back to an entry.
            val labels = LogosPriority.entries.map { stringResource(it.label) }
            OptionPicker(
                "Logos priority",
                labels,
                selected = LogosPriority.entries.indexOf(playlist.logos),
                onSelect = { index ->
                    save(playlist) { copy(logos = LogosPriority.entries[index]) }
                    logosOpen = false
                },
                onDismiss = { logosOpen = false },
            )
        }
        if (updateIntervalOpen) {
            FieldEditor(
                stringResource(R.string.update_interval),
                playlist.updateIntervalHours.toString(),
                onChange = { value ->
                    save(playlist) { copy(updateIntervalHours = value.toIntOrNull()?.coerceIn(0, 240) ?: 24) }
                    updateIntervalOpen = false
                },
                onDismiss = { updateIntervalOpen = false },
                numeric = true,
            )
        }
        if (askDelete) {
            // The dialog flag is cleared before the playlist is removed. After removal the page no
            // longer finds the playlist and shows only the gone note.
            ConfirmDialog(
                title = stringResource(R.string.delete_playlist_question, playlist.name),
                body = stringResource(R.string.delete_playlist_body),
                confirm = stringResource(R.string.action_yes),
                cancel = stringResource(R.string.action_no),
                onConfirm = {
                    askDelete = false
                    PlaylistStore.remove(playlist.id)
                    onDeleted()
                },
                onCancel = { askDelete = false },
            )
        }
    }
}
