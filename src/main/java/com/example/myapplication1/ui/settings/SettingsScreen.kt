/*
 * Shows the settings screen as a stack of pages held in one piece of state, with the root page
 * split into a General tab of app options and a Playlists tab. SettingsRoute owns the current
 * page, the selected tab and whether the user has entered the screen. It passes RootPage and the
 * other pages a shared DialogGate and a focus entry that is recreated for each page. Back goes
 * through the gate: the open page registers its dismiss action there, and back() asks it before
 * moving up a page. Changes are written straight to SettingsStore and PlaylistStore, whose flows
 * come back in as state and recompose the rows.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.AppLanguage
import com.example.myapplication1.data.AppSettings
import com.example.myapplication1.data.AppUpdate
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.OutputFormat
import com.example.myapplication1.data.PlaylistSorting
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.ui.components.SideNavHandoff
import com.example.myapplication1.ui.components.took
import com.example.myapplication1.ui.theme.MoodColors
import kotlinx.coroutines.launch

/**
 * The settings screen: the root page and the pages it opens ([SettingsPage]), one at a time.
 * Back closes an open dialog first ([DialogGate]), then goes up a page; on the root page it is
 * left to the shell. With [autoFocus] off, the pages take focus only once the user enters them.
 */
@Composable
fun SettingsRoute(autoFocus: Boolean = true, handoff: SideNavHandoff? = null) {
    // Collected with lifecycle awareness, so the store's settings drive recomposition only while
    // the screen is at least started.
    val settings by SettingsStore.settings.collectAsStateWithLifecycle()
    // Only used here to tell RootPage whether any playlist exists; RootPage collects the list
    // again itself for its rows.
    val playlists by PlaylistStore.playlists.collectAsStateWithLifecycle()
    // Plain remember with no key keeps the page across recompositions but not after the screen
    // leaves composition, so a new visit starts on Root.
    var page by remember { mutableStateOf<SettingsPage>(SettingsPage.Root) }
    // Kept here rather than in RootPage so the selected tab survives opening a subpage and coming
    // back, since RootPage leaves composition meanwhile.
    var section by remember { mutableStateOf(SettingsSection.General) }
    // Starts true when autoFocus is on; otherwise it turns true when focus lands inside the Box or
    // the handoff's focusEntry runs, and pages read it through LocalSettingsFocus.
    var entered by remember { mutableStateOf(autoFocus) }
    // One gate for every page; whichever page is shown writes its own dismiss action into
    // onDismiss, and back() consults it first.
    val gate = remember { DialogGate() }
    // A fresh entry per page; pages are data objects and classes, so equal pages share one.
    val entry = remember(page) { FocusRequester() }

    // Returns true when Back was handled here. For example, from Xtream(id) it goes to
    // Playlist(id), and from Playlist to Root; on Root the gate's action resets the tab via onBack
    // and returns false, so back() also returns false.
    fun back(): Boolean {
        // An open dialog is closed and Back ends here without a page change; a null action or a
        // false result falls through to the page step.
        if (gate.onDismiss?.invoke() == true) return true
        // The when yields the parent page; the Root branch returns from back() instead of
        // producing a value, so page is left unassigned.
        page = when (val current = page) {
            SettingsPage.Root -> return false
            is SettingsPage.Playlist, SettingsPage.Parental -> SettingsPage.Root
            is SettingsPage.Xtream -> SettingsPage.Playlist(current.id)
            is SettingsPage.Groups -> SettingsPage.Playlist(current.id)
            SettingsPage.ParentalCategories -> SettingsPage.Parental
        }
        return true
    }

    // Keyed on entry, so when the page changes and a new FocusRequester is made, the handoff
    // callbacks are set again and point at the new one.
    DisposableEffect(handoff, entry) {
        // Sets entered before calling took on the entry, so pages that wait on LocalSettingsFocus
        // may already take focus.
        handoff?.focusEntry = { entered = true; entry.took() }
        // The shell's Back is routed to back(); a false result leaves Back to the shell.
        handoff?.onBack = ::back
        // Its result is the effect's disposal, run when handoff or entry changes or the screen
        // leaves composition.
        SettingsRouteHandoffEffect(handoff)
    }
    // Leaving the screen forgets how the last update went.
    DisposableEffect(Unit) { SettingsRouteRefreshEffect() }

    // Any focus arriving inside the screen marks it entered, even when autoFocus was off.
    Box(Modifier.fillMaxSize().onFocusChanged { if (it.hasFocus) entered = true }) {
        // RowFocus is remembered per page key, so returning to Root from a subpage gets a new
        // instance rather than the one Root had before.
        CompositionLocalProvider(
            LocalRowFocus provides remember(page) { RowFocus() },
            LocalSettingsFocus provides entered,
        ) {
            // Each branch reads fields from the smart-cast page; Playlist, Xtream and Groups carry
            // the playlist id so back() can return to the same playlist.
            when (val current = page) {
                SettingsPage.Root -> RootPage(
                    settings = settings,
                    hasPlaylists = playlists.isNotEmpty(),
                    playlistFocus = entry,
                    dialogGate = gate,
                    section = section,
                    onSelectSection = { section = it },
                    onSetOutputFormat = SettingsStore::setOutputFormat,
                    // Leaving the settings from the root starts the next visit on General.
                    onBack = { section = SettingsSection.General },
                    onOpenPlaylist = { page = SettingsPage.Playlist(it) },
                    onOpenParental = { page = SettingsPage.Parental },
                )
                is SettingsPage.Playlist -> PlaylistPage(
                    playlistId = current.id,
                    entry = entry,
                    gate = gate,
                    onOpenXtream = { page = SettingsPage.Xtream(current.id) },
                    onOpenGroups = { page = SettingsPage.Groups(current.id, it) },
                    onDeleted = { page = SettingsPage.Root },
                )
                is SettingsPage.Xtream -> XtreamParametersPage(current.id, entry, gate)
                is SettingsPage.Groups -> ManageGroupsPage(current.id, current.section, entry)
                SettingsPage.Parental -> ParentalPage(entry, gate, onOpenCategories = { page = SettingsPage.ParentalCategories })
                SettingsPage.ParentalCategories -> ParentalCategoriesPage(entry)
            }
        }
    }
}

/**
 * The first page: the [SettingsSection] tabs over either the app's own settings (General) or the
 * playlists with "Add playlist" (Playlists). [onSetOutputFormat] sets the output format;
 * [onBack] runs when Back leaves the page with no dialog of its own open.
 */
@Composable
fun RootPage(
    settings: AppSettings,
    hasPlaylists: Boolean,
    playlistFocus: FocusRequester,
    dialogGate: DialogGate,
    section: SettingsSection,
    onSelectSection: (SettingsSection) -> Unit,
    onSetOutputFormat: (OutputFormat) -> Unit,
    onBack: () -> Unit,
    onOpenPlaylist: (String) -> Unit = {},
    onOpenParental: () -> Unit = {},
) {
    val context = LocalContext.current
    // Tied to RootPage's composition, so leaving the page cancels an update check still running in
    // it.
    val scope = rememberCoroutineScope()
    val playlists by PlaylistStore.playlists.collectAsStateWithLifecycle()
    val sorting by PlaylistStore.sorting.collectAsStateWithLifecycle()
    // Read again whenever the playlists or their order change.
    val sorted = remember(playlists, sorting) { PlaylistStore.sorted() }
    // The update state decides both what the update row does on click and the text it shows.
    val update by AppUpdate.state.collectAsStateWithLifecycle()
    // Kept as a State object rather than read with by, and passed to each playlist row unread.
    val updateState = Catalogs.refreshProgress.collectAsStateWithLifecycle()
    // Message line under the list; the state object itself goes to the playlist rows so they can
    // set it too. Blank hides the note row, and switching tabs clears it.
    val note = remember { mutableStateOf("") }
    // Non-null while the Add playlist card is open; holds what has been entered so far.
    var draft by remember { mutableStateOf<PlaylistDraft?>(null) }
    var editingAgent by remember { mutableStateOf(false) }
    var pickingLanguage by remember { mutableStateOf(false) }
    // True while a manual check runs, which blocks starting a second one.
    var checking by remember { mutableStateOf(false) }
    // Stays true after a finished check so the row can show up to date when no update state
    // applies.
    var checked by remember { mutableStateOf(false) }
    // Read here because stringResource is composable and the row lambdas need plain strings.
    val playlistOff = stringResource(R.string.settings_playlist_off)
    val playlistOn = stringResource(R.string.settings_playlist_on)
    // True while any of the three overlays is open; it decides both focus and what the gate does
    // on Back.
    val anyDialog = draft != null || editingAgent || pickingLanguage

    // Skipped while a dialog is open; the target is the last row recorded in LocalRowFocus when
    // present, otherwise playlistFocus.
    if (!anyDialog) TakeFocus(LocalRowFocus.current?.last ?: playlistFocus, section)
    // Re-registered whenever anyDialog flips, because the lambda captures its value at that
    // moment.
    DisposableEffect(anyDialog) {
        // With a dialog open, Back closes every overlay and reports handled; with none, it resets
        // the tab through onBack and returns false so SettingsRoute's back() goes on.
        dialogGate.onDismiss = {
            if (anyDialog) {
                draft = null; editingAgent = false; pickingLanguage = false
                true
            } else {
                onBack()
                false
            }
        }
        // Its result is the disposal of this registration.
        RootPageDismissEffect(dialogGate)
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.padding(start = 22.dp, top = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // One tab per SettingsSection entry in declaration order; the selected tab uses
                // the elevated container and gold text, and focus colours override both.
                for (tab in SettingsSection.entries) {
                    Surface(
                        onClick = { note.value = ""; onSelectSection(tab) },
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(18.dp)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = if (tab == section) MoodColors.surfaceElevated else MoodColors.surface,
                            contentColor = if (tab == section) MoodColors.gold else MoodColors.textSecondary,
                            focusedContainerColor = MoodColors.focus,
                            focusedContentColor = MoodColors.onAccent,
                        ),
                    ) {
                        Text(stringResource(tab.title), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp))
                    }
                }
            }
            // The list is attached to playlistFocus, the same requester SettingsRoute's handoff
            // targets while Root is shown.
            SettingsList(Modifier.settingsFocusEntry(playlistFocus)) {
                when (section) {
                    SettingsSection.General -> {
                        item("wake") {
                            // Each toggle writes the negation of the value read at this
                            // composition; the new value comes back through the settings flow and
                            // recomposes the row.
                            SettingRow(stringResource(R.string.settings_start_on_wake), onClick = { SettingsStore.setAutoStartOnWake(!settings.autoStartOnWake) }, checked = settings.autoStartOnWake)
                        }
                        item("last-channel") {
                            SettingRow(stringResource(R.string.settings_last_channel_on_start), onClick = { SettingsStore.setLastChannelOnStart(!settings.lastChannelOnStart) }, checked = settings.lastChannelOnStart)
                        }
                        item("confirm-exit") {
                            SettingRow(stringResource(R.string.settings_confirm_exit), onClick = { SettingsStore.setConfirmExit(!settings.confirmExit) }, checked = settings.confirmExit)
                        }
                        item("confirm-playback-exit") {
                            SettingRow(stringResource(R.string.settings_confirm_playback_exit), onClick = { SettingsStore.setConfirmPlaybackExit(!settings.confirmPlaybackExit) }, checked = settings.confirmPlaybackExit)
                        }
                        item("format") {
                            // A click switches to the format given by other; the row shows the
                            // current format's label.
                            SettingRow(stringResource(R.string.output_format), onClick = { onSetOutputFormat(settings.outputFormat.other) }, value = settings.outputFormat.label)
                        }
                        item("agent") {
                            // A blank stored agent shows the default agent instead, so an unset
                            // agent still has a value on screen.
                            SettingRow(stringResource(R.string.settings_user_agent), onClick = { editingAgent = true }, value = settings.userAgent.ifBlank { SettingsStore.defaultUserAgent() })
                        }
                        item("language") {
                            SettingRow(stringResource(R.string.settings_language), onClick = { pickingLanguage = true }, value = settings.language.label)
                        }
                        item("sorting") {
                            // The next sorting wraps around: if there were three entries, the last
                            // (ordinal 2) gives (2 + 1) % 3 = 0, the first.
                            val next = PlaylistSorting.entries[(sorting.ordinal + 1) % PlaylistSorting.entries.size]
                            SettingRow(stringResource(R.string.settings_playlist_sorting), onClick = { PlaylistStore.setSorting(next) }, value = stringResource(sorting.label))
                        }
                        item("parental") {
                            SettingRow(stringResource(R.string.parental_title), onClick = onOpenParental)
                        }
                        item("back-up") {
                            val done = stringResource(R.string.settings_backed_up)
                            val failed = stringResource(R.string.settings_back_up_failed)
                            SettingRow(stringResource(R.string.settings_back_up), onClick = {
                                note.value = SettingsStore.backUp()?.let { done.format(it.path) } ?: failed
                            })
                        }
                        item("restore") {
                            val done = stringResource(R.string.settings_restored)
                            val none = stringResource(R.string.settings_restore_none)
                            SettingRow(stringResource(R.string.settings_restore), onClick = {
                                note.value = if (SettingsStore.restore()) done else none
                            })
                        }
                        item(key = "version", content = ComposableSingletonsSettingsScreenKt.appVersionRow)
                        // Updates come from the distributor's service; without one there is nothing to check.
                        if (AppUpdate.offered) item("update") {
                            // Ready decides the click action first, while Downloading decides the
                            // label first.
                            val ready = update as? AppUpdate.State.Ready
                            val downloading = update as? AppUpdate.State.Downloading
                            SettingRow(
                                stringResource(R.string.settings_check_update),
                                onClick = {
                                    when {
                                        ready != null -> AppUpdate.download(context)
                                        downloading == null && !checking -> scope.launch {
                                            checking = true
                                            rootPageUpdateCheck()
                                            checking = false
                                            checked = true
                                        }
                                    }
                                },
                                value = when {
                                    downloading != null -> if (downloading.percent < 0) stringResource(R.string.update_prompt_fetching_starting)
                                    else stringResource(R.string.settings_update_downloading, downloading.percent)
                                    ready != null -> stringResource(R.string.update_prompt_body, ready.versionName)
                                    checking -> stringResource(R.string.checking)
                                    checked -> stringResource(R.string.settings_up_to_date)
                                    else -> null
                                },
                            )
                        }
                    }
                    SettingsSection.Playlists -> {
                        // Keys and content types are derived from the sorted list using each
                        // playlist's id, so rows keep their identity when the order changes.
                        items(
                            sorted.size,
                            key = RootPageItemKey({ it.id }, sorted),
                            contentType = RootPageContentType(RootPageDefaultContentType, sorted),
                        ) { index ->
                            RootPageItem(sorted, onOpenPlaylist, playlistOff, playlistOn, updateState, note)(this, index)
                        }
                        // The hint goes before the Add row only while no playlist exists.
                        if (!hasPlaylists) item(key = "hint", content = ComposableSingletonsSettingsScreenKt.playlistHintNote)
                        item("add") {
                            // A fresh empty draft opens the add card.
                            SettingRow(stringResource(R.string.settings_add_playlist), onClick = { draft = PlaylistDraft() })
                        }
                    }
                }
                // Added after either tab's rows, so the note shows under General and Playlists
                // alike.
                if (note.value.isNotBlank()) item("note") { Note(note.value) }
            }
        }

        // The overlays come after the Column inside the Box, so they are drawn above the list.
        draft?.let { current ->
            AddPlaylistCard(
                draft = current,
                onDraft = { draft = it },
                onCancel = { draft = null },
                onDone = { message -> draft = null; note.value = message },
            )
        }
        if (editingAgent) {
            FieldEditor(
                stringResource(R.string.settings_user_agent),
                settings.userAgent,
                onChange = { SettingsStore.setUserAgent(it); editingAgent = false },
                onDismiss = { editingAgent = false },
            )
        }
        if (pickingLanguage) {
            OptionPicker(
                stringResource(R.string.settings_language),
                AppLanguage.entries.map { it.label },
                selected = settings.language.ordinal,
                onSelect = { SettingsStore.setLanguage(AppLanguage.entries[it]); pickingLanguage = false },
                onDismiss = { pickingLanguage = false },
            )
        }
    }
}

/** Static lambdas of [SettingsScreen]'s LazyColumn items and of its root page preview. */
internal object ComposableSingletonsSettingsScreenKt {
    /**
     * Held as a value in an object, so the version item gets the same lambda instance on every
     * composition.
     */
    val appVersionRow: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The version is a fixed literal, not read from the build, so it must be edited by
            // hand whenever the release number changes.
            SettingRow(
                title = stringResource(R.string.settings_app_version),
                onClick = { },
                value = "1.0.26 (26)",
                readOnly = true
            )
        }
    /**
     * Same reuse as appVersionRow, for the note shown when no playlist exists.
     */
    val playlistHintNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.settings_playlist_hint)) }

    /**
     * The preview uses default AppSettings with no playlists. remember keeps the FocusRequester
     * and DialogGate the same across preview recompositions, and the empty callbacks make every
     * action do nothing.
     */
    val rootPagePreview: @Composable () -> Unit = {
        val settings = AppSettings()
        RootPage(
            settings = settings,
            hasPlaylists = false,
            playlistFocus = remember { FocusRequester() },
            dialogGate = remember { DialogGate() },
            section = SettingsSection.General,
            onSelectSection = { },
            onSetOutputFormat = { },
            onBack = { })
    }

}
