/*
 * Settings screens for playlists, built with Compose for TV: a playlist list row, an in-app form
 * that adds a playlist by login, a per-playlist settings page, a page that hides and reorders one
 * section's category groups, and a page that edits the playlist's Xtream line. Each page collects
 * PlaylistStore.playlists, looks its playlist up by id, and shows a gone note when that lookup
 * fails. Many edits write a changed copy back through PlaylistStore.update and then call
 * Catalogs.refresh. Dialogs and editors are local flags, and a DisposableEffect installs
 * DialogGate.onDismiss so Back closes them, then clears it on dispose. While no dialog is open,
 * TakeFocus hands focus back to the last focused row or to the page's entry requester.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.Playlist
import com.example.myapplication1.ui.theme.MoodColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.example.myapplication1.data.license.LicenseGate
import com.example.myapplication1.data.license.LicensedHost
import com.example.myapplication1.ui.components.HostChooser
import com.example.myapplication1.ui.components.HostRow
import com.example.myapplication1.ui.components.coversTouches
import com.example.myapplication1.ui.components.keepsFocus
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import com.example.myapplication1.data.xtream.XtreamCredentials
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.LogosPriority
import com.example.myapplication1.data.PlaylistStore
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import java.text.DateFormat
import java.util.Date
import androidx.compose.foundation.lazy.itemsIndexed
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.MergedCatalogService
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Reorder
import androidx.tv.material3.Icon
import com.example.myapplication1.data.OutputFormat

/**
 * One playlist row: a check-circle for the enabled state, the playlist's name and
 * counts, and on the right either the "off" label for a disabled playlist or the
 * label of [update] when one is given.
 */
@Composable
fun PlaylistRow(
    playlist: Playlist,
    /** Called when the row is clicked. */
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    /** Status shown on the right of an enabled playlist, or null to show nothing. */
    update: PlaylistUpdate? = null,
) {
    // A focused row takes an elevated tint and a 1.5.dp focus border. The border gets the
    // same rounded shape as the surface, so its corners match the row's.
    Surface(
        onClick = onOpen,
        modifier = modifier.rowFocusMemory().fillMaxWidth(0.72f).height(64.dp),
        // A long press toggles the playlist on or off.
        onLongClick = onToggle,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.01f),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = MoodColors.surface,
            contentColor = MoodColors.textPrimary,
            focusedContainerColor = MoodColors.surfaceElevated,
            focusedContentColor = MoodColors.textPrimary,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(1.5.dp, MoodColors.focus), shape = RoundedCornerShape(12.dp)),
        ),
    ) {
        // The row holds the check-circle, then a text column weighted to take the free width, then
        // the trailing label, so a long name ellipsizes instead of pushing the label off the row.
        Row(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The enabled state is shown by the check-circle's shape.
            CheckCircle(playlist.enabled, 24.dp)
            Spacer(Modifier.width(14.dp))

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    playlist.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // Counts line, dimmer when the playlist is disabled.
                Text(
                    playlist.counts,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (playlist.enabled) MoodColors.textSecondary else MoodColors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // A disabled playlist shows the off label whatever update holds, so update is drawn
            // only for an enabled playlist.
            if (!playlist.enabled) {
                Text(
                    stringResource(R.string.off),
                    style = MaterialTheme.typography.labelLarge,
                    color = MoodColors.textTertiary,
                    fontWeight = FontWeight.Bold,
                )
            } else if (update != null) {
                // update.label is a string resource id and update.colour is the tint, both read
                // straight from the PlaylistUpdate.
                Text(
                    stringResource(update.label),
                    style = MaterialTheme.typography.labelLarge,
                    color = update.colour,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// --- Add a playlist, in-app ---------------------------------------------------
//
// A small form with one row per [DraftField]. The **Host** field is a [HostChooser] picker
// when the licence lists hosts.

/**
 * The in-app "Add a playlist" form, drawn as a centred panel over a scrim.
 *
 * @param onDraft edits the caller's [PlaylistDraft] as fields change.
 * @param onCancel dismisses the form without saving.
 * @param onDone called once the playlist has been saved.
 */
@Composable
fun AddPlaylistCard(
    draft: PlaylistDraft,
    onDraft: (PlaylistDraft) -> Unit,
    onCancel: () -> Unit,
    onDone: (String) -> Unit,
) {
    // The save coroutine runs in this scope, which is tied to the form, so a save in flight is
    // cancelled if the form leaves the composition.
    val scope = rememberCoroutineScope()
    // The licensed hosts are read once, when the form enters the composition. An empty list turns
    // the Host row into a plain text field.
    val hosts = remember { LicenseGate.hosts }
    // Whether the host picker overlay is showing.
    var hostPickerOpen by remember { mutableStateOf(false) }
    // The field row currently being edited, if any.
    var editing by remember { mutableStateOf<DraftField?>(null) }
    // True while addPlaylistByLogin runs; it switches the primary button's label to the checking
    // text.
    var saving by remember { mutableStateOf(false) }
    // Text shown in gold under the fields, either the fill-in-first text or a failure string from
    // the save; null hides it.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Read here: `stringResource` can't be called from the click lambda below.
    val fillInFirstMessage = stringResource(R.string.fill_in_first)
    val playlistAddedMessage = stringResource(R.string.playlist_added)
    // Focus target for the Name field, used when no other field asks for focus.
    val nameFocus = remember { FocusRequester() }

    // Holds one FocusRequester per field, created on first use by getOrPut while the rows are
    // drawn, so a field's row can be asked for focus again after its editor or the picker closes.
    val fieldRequesters = remember { LinkedHashMap<DraftField, FocusRequester>() }
    // One-shot "focus this row" signal, read by the [TakeFocus] call below.
    var focusRequestField by remember { mutableStateOf<DraftField?>(null) }
    // While no row is being edited, hand focus to the requested field, falling back to Name.
    if (editing == null) {
        TakeFocus(focusRequestField?.let { fieldRequesters[it] } ?: nameFocus, focusRequestField)
    }

    // The panel is centred on a scrim that covers touches and keeps focus from the page behind.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MoodColors.scrim)
            .coversTouches()
            .keepsFocus(),
        contentAlignment = Alignment.Center,
    ) {
        // The panel is 62% of the screen width, and every field row below fills that width.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.62f)
                .background(MoodColors.surface, RoundedCornerShape(14.dp))
                .padding(24.dp),
        ) {
            Text(
                stringResource(R.string.settings_add_playlist),
                color = MoodColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.add_playlist_body),
                color = MoodColors.textTertiary,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(16.dp))

            // One row per field; Host becomes a picker when the licence lists hosts.
            for (field in DraftField.entries) {
                // Each row registers its own requester; Name also takes [nameFocus].
                val fieldMod = Modifier
                    .focusRequester(fieldRequesters.getOrPut(field) { FocusRequester() })
                    .then(if (field == DraftField.Name) Modifier.focusRequester(nameFocus) else Modifier)

                // Host is chosen from the licensed hosts rather than typed.
                if (field == DraftField.Host && hosts.isNotEmpty()) {
                    Text(stringResource(field.label), color = MoodColors.textTertiary, style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(4.dp))
                    // Opening the picker also records Host as the requested field, so the
                    // TakeFocus call above targets the Host row while no DraftRow is editing.
                    val focusHost = remember(field) {
                        { hostPickerOpen = true; focusRequestField = field }
                    }
                    // Shows the host matching draft.host among the licensed hosts, and fieldMod
                    // attaches the Host requester to it.
                    HostRow(
                        hosts = hosts,
                        selectedUrl = draft.host,
                        onOpen = focusHost,
                        modifier = fieldMod,
                    )
                } else {
                    // draft.of returns the stored text for this field.
                    val value = draft.of(field)
                    // Only one row edits at a time: the one whose field equals editing.
                    val editor = editing == field
                    // The `remember`s keep the row lambdas stable across recompositions.
                    val editThisField = remember(field) {
                        { editing = field; focusRequestField = field }
                    }
                    // The lambda is keyed on draft as well as field, so each commit copies the
                    // current draft. Without that key, a commit would copy an older draft and drop
                    // changes made to other fields since.
                    val applyDraftEdit = remember(draft, onDraft, field) {
                        { value: String ->
                            onDraft(
                                when (field) {
                                    DraftField.Name -> draft.copy(name = value)
                                    // Host is typed only when the licence lists no hosts.
                                    DraftField.Host -> draft.copy(host = value)
                                    DraftField.Username -> draft.copy(username = value)
                                    DraftField.Password -> draft.copy(password = value)
                                },
                            )
                            // DraftRow leaves edit mode only when told to.
                            editing = null
                        }
                    }
                    // DraftRow puts fieldMod only on its preview surface. While a row is editing,
                    // focus sits on that row's own text-field requester.
                    DraftRow(
                        field, value, editor, onStartEditing = editThisField, onCommit = applyDraftEdit,
                        modifier = fieldMod,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            // The message appears below the last field and above the buttons.
            errorMessage?.let { message ->
                Spacer(Modifier.height(2.dp))
                Text(message, color = MoodColors.gold, style = MaterialTheme.typography.labelLarge)
            }

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Its remember keys list the draft, the scope, the callback and both messages it
                // captures, so a click always acts on current values.
                DialogButton(
                    label = if (saving) stringResource(R.string.checking) else stringResource(R.string.settings_add_playlist),
                    onClick = remember(fillInFirstMessage, draft, scope, onDone, playlistAddedMessage) {
                        {
                            // Values are trimmed before the check, so a name made only of spaces
                            // counts as empty.
                            val name = draft.name.trim()
                            // Host is optional; name, username and password are required.
                            val user = draft.username.trim()
                            val pass = draft.password.trim()
                            when {
                                // Example: name "Home", username "" and password "x" fail here
                                // because the username is empty, so the error shows and nothing is
                                // launched.
                                name.isEmpty() || user.isEmpty() || pass.isEmpty() -> {
                                    errorMessage = fillInFirstMessage
                                }
                                else -> {
                                    // Busy is set and the old error cleared before the coroutine
                                    // starts, so the button label changes at once.
                                    saving = true
                                    errorMessage = null
                                    scope.launch {
                                        // draft.host goes in untrimmed and may be blank.
                                        // addPlaylistByLogin returns null on success, or else the
                                        // message to show.
                                        val failure = addPlaylistByLogin(name, draft.host, user, pass)
                                        // Busy is cleared before branching, so the button label
                                        // returns to normal on both outcomes.
                                        saving = false
                                        if (failure == null) {
                                            // onDone receives the localized added message, which
                                            // this form read during composition.
                                            onDone(playlistAddedMessage)
                                        } else {
                                            errorMessage = failure
                                        }
                                    }
                                }
                            }
                        }
                    },
                )
                // Cancel only calls onCancel and leaves the draft as the caller holds it.
                DialogButton(stringResource(R.string.action_cancel), isPrimary = false, onClick = remember(onCancel) { { onCancel() } })
            }
        }

        // The host picker overlay, drawn over the panel while open.
        if (hostPickerOpen) {
            // This is keyed on draft so the picked host is merged into the current draft, and the
            // picker closes.
            val pickHost = remember(onDraft, draft) {
                { host: LicensedHost ->
                    onDraft(draft.copy(host = host.url))
                    // Closing the picker leaves editing null, so the TakeFocus call above sends
                    // focus back to the Host row recorded by focusHost.
                    hostPickerOpen = false
                }
            }
            // Dismissing the picker leaves the draft unchanged.
            val dismissHostPicker = remember { { hostPickerOpen = false } }
            // The picker is drawn after the panel in the same Box, so it stacks above the panel
            // and the scrim.
            HostChooser(
                hosts = hosts,
                selectedUrl = draft.host,
                onPick = pickHost,
                onCancel = dismissHostPicker,
            )
        }
    }

}

/**
 * Small accessors over MutableState: each one just reads or assigns value, so calling one is the
 * same as using the state directly.
 */
private val readBoolean: (MutableState<Boolean>) -> Boolean = { it.value }

private fun writeField(it: MutableState<DraftField>, nv: DraftField) { it.value = nv }

private fun writeDraft(it: MutableState<DraftField?>, nv: DraftField?) { it.value = nv }

private val writeBoolean: (MutableState<Boolean>, Boolean) -> Unit = { it, nv -> it.value = nv }

private val readDraft: (MutableState<DraftField?>) -> DraftField? = { it.value }

private val readField: (MutableState<DraftField>) -> DraftField = { it.value }

/**
 * Writes the chosen field first, then sets the dialog flag to true.
 */
private val openEditor = { field: DraftField,
                           fieldState: MutableState<DraftField>,
                           dialogState: MutableState<Boolean> ->
    writeField(fieldState, field)
    writeBoolean(dialogState, true)
}

// Selects the field and marks it as the one being edited.
private val beginEdit = { field: DraftField,
                          fieldState: MutableState<DraftField>,
                          draftState: MutableState<DraftField?> ->
    writeField(fieldState, field)
    writeDraft(draftState, field)
}

/**
 * Puts the typed text into the draft with draft.with, hands the copy to onDraft, and only then
 * clears the editing state.
 */
private val commitEdit = {
        onDraft: (PlaylistDraft) -> Unit,
        draft: PlaylistDraft,
        field: DraftField,
        state: MutableState<DraftField?>,
        typed: String,
    ->
    onDraft(draft.with(field, typed))
    writeDraft(state, null)
}

private val readBusy: (MutableState<Boolean>) -> Boolean = { it.value }

fun writeBusy(it: MutableState<Boolean>, nv: Boolean) { it.value = nv }

private val readError: (MutableState<String?>) -> String? = { it.value }

// Validates the draft's credentials and, when complete, adds the playlist in the background.
private fun submitPlaylist(
    draft: PlaylistDraft,
    err: String?,
    scope: kotlinx.coroutines.CoroutineScope,
    busyState: MutableState<Boolean>,
    error: MutableState<String?>,
    onAdd: (XtreamCredentials) -> Unit,
    failedMessage: String,
) {
    // A call made while busy returns at once, so repeated clicks start only one add at a time.
    if (busyState.value) return
    // The host goes through normalizeHost, and the username and password are trimmed, so
    // surrounding spaces do not reach the credentials.
    val creds = XtreamCredentials(
        host = XtreamCredentials.normalizeHost(draft.host),
        username = draft.username.trim(),
        password = draft.password.trim(),
    )
    // isComplete decides whether the credentials are valid. If not, err is shown and no coroutine
    // starts.
    if (!creds.isComplete) {
        error.value = err
        return
    }
    // Busy is set before the launch, so a click during the coroutine's start is already turned
    // away by the first check.
    busyState.value = true
    error.value = null
    scope.launch {
        // Any Exception thrown by onAdd becomes failedMessage, and finally clears busy whether
        // onAdd returns or throws.
        try {
            onAdd(creds)
        } catch (e: Exception) {
            error.value = failedMessage
        } finally {
            busyState.value = false
        }
    }
}

/**
 * Picks a managed host into the Host field and closes the dialog.
 */
private val onHostPicked = { onDraft: (PlaylistDraft) -> Unit,
                             draft: PlaylistDraft,
                             dialogState: MutableState<Boolean>,
                             picked: LicensedHost ->
    onDraft(draft.with(DraftField.Host, picked.url))
    writeBoolean(dialogState, false)
}

/**
 * Row for one draft field: a clickable surface that starts editing, or a text field
 * while [editing]. The typed value is kept in local state and passed to [onCommit].
 */
@Composable
private fun DraftRow(
    field: DraftField,
    value: String,
    editing: Boolean,
    onStartEditing: () -> Unit,
    onCommit: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local draft state, reset from value whenever editing changes.
    var draft by remember(editing) { mutableStateOf(value) }
    // This requester belongs to the text field. The caller's field requester stays on the preview
    // surface.
    val focusRequester = remember { FocusRequester() }

    // Ensure focus when entering edit mode.
    LaunchedEffect(editing) { if (editing) runCatching { focusRequester.requestFocus() } }

    // Edit mode draws a label and a bordered text field; preview mode draws a clickable surface
    // with the label and the value.
    if (editing) {
        Column {
            Text(
                text = stringResource(field.label),
                style = MaterialTheme.typography.labelLarge,
                color = MoodColors.gold,
            )
            Spacer(Modifier.height(4.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .background(MoodColors.surfaceElevated, RoundedCornerShape(10.dp))
                    .border(1.5.dp, MoodColors.focus, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Typing changes only the local buffer, and nothing reaches the caller until
                // onCommit.
                BasicTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        // Back/Escape/Enter/DPad-center commits the trimmed draft
                        // and consumes the key.
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // KeyUp events return false and pass on, so only the KeyDown of a key
                            // commits.
                            when (event.key) {
                                // Back commits as well, so leaving the field with Back keeps what
                                // was typed instead of discarding it.
                                Key.Back, Key.Escape, Key.Enter, Key.DirectionCenter -> {
                                    // For example, "  user1 " commits as "user1".
                                    onCommit(draft.trim())
                                    true
                                }
                                else -> false
                            }
                        },
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = MoodColors.textPrimary,
                        fontSize = 16.sp,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        onCommit(draft.trim())
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(MoodColors.gold),
                )
            }
        }
    } else {
        // Preview mode: clicking the surface enters edit mode.
        Surface(
            onClick = onStartEditing,
            modifier = modifier.fillMaxWidth(),
            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(10.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = MoodColors.surfaceElevated,
                contentColor = MoodColors.textPrimary,
                focusedContainerColor = MoodColors.surfaceElevated,
                focusedContentColor = MoodColors.textPrimary,
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.01f),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(
                    border = androidx.compose.foundation.BorderStroke(1.5.dp, MoodColors.focus),
                    shape = RoundedCornerShape(10.dp),
                ),
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(
                    text = stringResource(field.label),
                    style = MaterialTheme.typography.labelLarge,
                    color = MoodColors.gold,
                )
                // The preview shows value exactly as passed in.
                Text(
                    text = value,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MoodColors.textPrimary,
                )
            }
        }
    }
}

// Submits the trimmed draft text from the keyboard action.
private fun KeyboardActionScope.submitDraft(onSubmit: (String) -> Unit, state: MutableState<String>) {
    // Trims before submitting, as the commit paths in DraftRow do.
    onSubmit(state.value.trim())
}

// Draws the row's label and its draft value, a masked password, or the hint when blank.
@Composable
private fun BoxScope.DraftRowBody(field: DraftField, value: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(field.label),
            style = MaterialTheme.typography.labelLarge,
            color = MoodColors.textTertiary,
        )
        // A blank value shows the field's hint in the tertiary colour. A password is masked with
        // one bullet per character, so "abc1" shows as "••••" and its length stays visible.
        val text = when {
            value.isBlank() -> stringResource(field.hint)
            field == DraftField.Password -> "•".repeat(value.length)
            else -> value
        }
        // Limited to one line with an ellipsis, so a long host does not make the row taller.
        Text(
            text,
            style = MaterialTheme.typography.titleMedium,
            color = if (value.isBlank()) MoodColors.textTertiary else MoodColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Settings for one playlist id. Edits go through save, and four local flags drive the name, logos,
 * interval and delete dialogs, which are drawn over the list in the outer Box.
 */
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
        // savePlaylist applies change to target, stores the copy and then calls Catalogs.refresh,
        // so each change made through save also triggers a refresh.
        savePlaylist(target, change)
    }

    // Collected lifecycle-aware, so any store write recomposes the page and the rows read the new
    // copy.
    val playlists by PlaylistStore.playlists.collectAsStateWithLifecycle()
    // Null when no stored playlist has this id.
    val playlist = playlists.firstOrNull { it.id == playlistId }
    val scope = rememberCoroutineScope()
    var editingName by remember { mutableStateOf(false) }
    var logosOpen by remember { mutableStateOf(false) }
    var updateIntervalOpen by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    // Refresh progress shared across playlists; playlistPageItem reads this playlist's entries
    // from it.
    val progress = Catalogs.refreshProgress.collectAsStateWithLifecycle()
    // Holds a selected playlist id; the update row clears it before starting an update.
    val selected = remember { mutableStateOf<String?>(null) }
    // Take focus only while no dialog is open: the last focused row if
    // there is one, otherwise the entry row.
    val anyDialog = editingName || logosOpen || updateIntervalOpen || askDelete
    // Row focus from the enclosing settings screen, or null when none is provided.
    val rows = LocalRowFocus.current
    if (!anyDialog) {
        TakeFocus(rows?.last ?: entry, playlistId)
    }
    // Back closes whichever of this page's dialogs is up.
    DisposableEffect(editingName, logosOpen, updateIntervalOpen, askDelete) {
        // The handler tests whether any dialog was open before closing all four, and returns that
        // result. With logosOpen true it returns true and every flag ends false; with none open it
        // returns false.
        gate.onDismiss = {
            (editingName || logosOpen || updateIntervalOpen || askDelete).also {
                editingName = false; logosOpen = false; updateIntervalOpen = false; askDelete = false
            }
        }
        // Its result is the effect's dispose handle. The effect runs again, replacing this
        // handler, whenever one of the four flags changes.
        PlaylistPageGateDisposer(gate)
    }

    // The state, the effects and the dismiss handler are all set up above this early return, so
    // they keep their slots whether or not the playlist exists.
    if (playlist == null) {
        // No playlist with this id, e.g. it was deleted.
        SettingsList { item("gone") { Note("This playlist no longer exists.") } }
        return
    }

    Box(Modifier.fillMaxSize()) {
        // settingsFocusEntry ties the list to entry, the fallback focus target used above.
        SettingsList(Modifier.settingsFocusEntry(entry)) {
            item("header") { SectionHeader(playlist.name) }

            // Off is the whole-playlist toggle; the per-section hidden groups
            // below are separate.
            item("enable") {
                // The click writes the flipped enabled flag through save, which also refreshes the
                // catalog.
                SettingRow(
                    title = stringResource(R.string.enable_playlist),
                    onClick = { save(playlist) { copy(enabled = !enabled) } },
                    value = stringResource(R.string.enable_playlist_note),
                    checked = playlist.enabled,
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
            // Only sections the playlist carries get a row, in CatalogSection.entries order.
            for (section in CatalogSection.entries.filter { playlist.carries(it) }) {
                item("groups-${section.name}") {
                    // Hidden ids start with their section's prefix from getGroupPrefix. For
                    // example, hiddenGroups "live-1", "vod-7" and "vod-9" gives 2 for Movies and 1
                    // for Live TV.
                    val hiddenHere = playlist.hiddenGroups.count { it.startsWith(section.getGroupPrefix()) }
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
            // Shows the stored hours as a plain number; the editor below clamps what is typed.
            item("interval") {
                SettingRow(
                    stringResource(R.string.update_interval),
                    onClick = { updateIntervalOpen = true },
                    value = playlist.updateIntervalHours.toString(),
                )
            }
            item("update-on-start") {
                // Flips updateOnStart through save.
                SettingRow(
                    stringResource(R.string.update_on_start),
                    onClick = { save(playlist) { copy(updateOnStart = !updateOnStart) } },
                    checked = playlist.updateOnStart,
                )
            }
            // The update row (playlistPageItem): it starts an update only while none is
            // running, and shows how the last one went.
            item("update-now") { playlistPageItem(playlist, progress, selected) }

            item("delete") {
                // This only opens the confirmation; nothing is removed until the dialog confirms.
                SettingRow(
                    stringResource(R.string.delete_playlist),
                    onClick = { askDelete = true },
                    value = stringResource(R.string.delete_playlist_note),
                )
            }

            note?.let { item("note") { Note(it) } }
        }

        // A blank entry is ignored because value.ifBlank keeps the current name, so "   " leaves
        // "Home" unchanged.
        if (editingName) {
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
            // Labels follow LogosPriority.entries order, so the picked index maps straight back to
            // an entry.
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
            // Typed hours are parsed and clamped to 0..240, and text that is not a whole number
            // falls back to 24. For example, "500" saves 240, "-3" saves 0 and "abc" saves 24.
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
            // On confirm, the flag is cleared first, then the playlist is removed and onDeleted is
            // called. After the removal, the lookup above yields null.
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

/**
 * Plain getters and setters over each dialog's MutableState. dismissDisposable checks them in
 * first-to-fourth order.
 */
private fun isFirstDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFirstDialogOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

private fun isSecondDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSecondDialogOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

private fun setThirdDialogOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

private fun isThirdDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun isFourthDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFourthDialogOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

/**
 * Accessors for the selected-id state, which the update row clears.
 */
private fun getSelectedPlaylistId(state: MutableState<String?>): String? {
    return state.value
}

private fun setSelectedPlaylistId(state: MutableState<String?>, id: String?) {
    state.value = id
}

/**
 * Reads the current refresh progress from the collected State.
 */
private fun getRefreshProgress(state: State<Catalogs.RefreshProgress>): Catalogs.RefreshProgress {
    return state.value
}

/**
 * Only the first open dialog is closed per Back press. With the second and fourth open, one Back
 * closes the second and the next Back closes the fourth.
 */
private fun DisposableEffectScope.dismissDisposable(
    gate: DialogGate,
    firstState: MutableState<Boolean>,
    secondState: MutableState<Boolean>,
    thirdState: MutableState<Boolean>,
    fourthState: MutableState<Boolean>,
): DisposableEffectResult {
    // On dismiss, close the first open dialog and report whether one was closed.
    gate.onDismiss =
        {
            when {
                isFirstDialogOpen(firstState) -> {
                    setFirstDialogOpen(firstState, false)

                    true
                }

                isSecondDialogOpen(secondState) -> {
                    setSecondDialogOpen(secondState, false)

                    true
                }

                isThirdDialogOpen(thirdState) -> {
                    setThirdDialogOpen(thirdState, false)

                    true
                }

                isFourthDialogOpen(fourthState) -> {
                    setFourthDialogOpen(fourthState, false)

                    true
                }

                else -> false
            }
        }
    // Clearing onDispose leaves the gate with no handler bound to these states once the effect
    // ends or is re-run.
    return onDispose {
        gate.onDismiss = null
    }
}

/**
 * Applies function to playlist as an extension to get the edited copy, and stores that copy before
 * Catalogs.refresh is called.
 */
private fun savePlaylist(
    playlist: Playlist,
    function: Playlist.() -> Playlist,
) {
    PlaylistStore.update(playlist.function())
    Catalogs.refresh()
}

/**
 * Update-now row: its subtitle reports this playlist's refresh state, and a click asks for an
 * update of this playlist.
 */
@Composable
private fun LazyItemScope.playlistPageItem(
    playlist: Playlist,
    refreshState: State<Catalogs.RefreshProgress>,
    selectedState: MutableState<String?>,
) {
    // running, done and failed are looked up by playlist id in the shared progress.
    val running = getRefreshProgress(refreshState).running.contains(playlist.id)
    val doneJustNow = getRefreshProgress(refreshState).done.contains(playlist.id)

    // Status priority is running, then failed with its reason, then updated just now, then the
    // last load time, then never loaded. An id that is both in failed and in done therefore reads
    // as failed.
    val status =
        when {
            running -> {
                stringResource(R.string.reading_now)
            }

            getRefreshProgress(refreshState).failed.containsKey(playlist.id) -> {
                // A failed entry with no reason shows an empty reason.
                stringResource(R.string.didnt_update_why, getRefreshProgress(refreshState).failed[playlist.id] ?: "")
            }

            doneJustNow -> {
                stringResource(R.string.updated_just_now)
            }

            // Date takes updatedAt as epoch milliseconds; a value of 0 or less falls through to
            // never loaded.
            playlist.updatedAt > 0 -> {
                // Formatted in the default locale's date-time style.
                stringResource(R.string.last_loaded, DateFormat.getDateTimeInstance().format(Date(playlist.updatedAt)))
            }

            else -> {
                stringResource(R.string.never_loaded)
            }
        }

    // A click is ignored while the shared progress is busy, even when another playlist is the one
    // refreshing.
    SettingRow(
        title = stringResource(R.string.update_playlist),
        onClick = {
            if (!getRefreshProgress(refreshState).busy) {
                setSelectedPlaylistId(selectedState, null)

                // Only this playlist is passed to Catalogs.update.
                Catalogs.update(listOf(playlist))
            }
        },
        subtitle = status,
    )
}

/**
 * Removes the playlist, refreshes the catalog, closes the fourth dialog flag and calls function
 * last, in that order.
 */
private fun deletePlaylist(
    playlist: Playlist,
    function: () -> Unit,
    state: MutableState<Boolean>,
) {
    PlaylistStore.remove(playlist.id)

    Catalogs.refresh()

    setFourthDialogOpen(state, false)

    function()
}

/**
 * Prefix that a section's hidden group ids start with. The when is exhaustive over CatalogSection,
 * so every entry needs a branch here.
 */
private fun CatalogSection.getGroupPrefix(): String =
    when (this) {
        CatalogSection.LiveTv -> "live-"

        CatalogSection.Movies -> "vod-"

        CatalogSection.Series -> "series-"
    }

// Lists the category groups of one playlist section.
@Composable
fun ManageGroupsPage(
    playlistId: String,
    section: CatalogSection,
    entry: FocusRequester,
) {
    val playlists by PlaylistStore.playlists.collectAsStateWithLifecycle()
    val playlist = playlists.firstOrNull { it.id == playlistId }
    // Keyed on playlistId, so switching playlists starts again from an empty map with loading
    // true. Only the current section's entry is ever filled.
    var groups by remember(playlistId) { mutableStateOf<Map<CatalogSection, List<CatalogCategory>>>(emptyMap()) }
    var loading by remember(playlistId) { mutableStateOf(true) }
    // Reloads when the playlist, the section or the playlist's enabled flag changes;
    // a failed load shows as an empty list.
    LaunchedEffect(playlistId, section, playlist?.enabled) {
        // Setting loading shows the loading row and changes the key passed to TakeFocus below.
        loading = true
        // Groups come only from a MergedCatalogService. Any other service type gives null, and
        // runCatching turns an exception from allGroups into null, so both cases end as an empty
        // list.
        val loaded: List<CatalogCategory>? = runCatching {
            (Catalogs.getService() as? MergedCatalogService)
                ?.allGroups(playlistId, section)
        }.getOrNull()
        // Replaces the whole map, keeping only this section's list.
        groups = mapOf(section to (loaded ?: emptyList()))
        loading = false
    }

    // Set after a move, and cleared when this playlist's page leaves the composition.
    var keepFocus by remember(playlistId) { mutableStateOf(false) }
    // The category lifted for moving, or null. It is compared by equality with the list items.
    var movingCategory by remember(playlistId) { mutableStateOf<CatalogCategory?>(null) }

    DisposableEffect(playlistId) {
        onDispose {
            keepFocus = false
        }
    }
    // Asked again once the groups are read: until then the list holds no row to focus.
    TakeFocus(entry, playlistId to loading)

    // As on the other pages, the lookup fails after a delete, and the list then shows one empty
    // item.
    if (playlist == null) {
        SettingsList { item(key = "gone") {} }
        return
    }

    SettingsList(Modifier.settingsFocusEntry(entry)) {
        item(key = "header") { SectionHeader(stringResource(section.label)) }
        item(key = "how") {
            // The hint changes while a category is lifted.
            val hint = if (movingCategory != null)
                stringResource(R.string.groups_moving_hint) else stringResource(R.string.groups_hint)
            Note(hint)
        }

        // The loading row sits above any rows already held, so a reload keeps the old rows visible
        // beneath it.
        if (loading) item(key = "loading") { LoadingRow() }

        val list: List<CatalogCategory> = groups[section] ?: emptyList()
        // Items are keyed by category id, so after a reorder each row keeps its own item state.
        itemsIndexed(list, key = { _, category -> category.id }) { index, category ->
            GroupRow(
                category = category,
                isFirst = index == 0,
                isLast = index == list.size - 1,
                isHidden = isHidden(playlist.id, section, category.id),
                // Titles the panel files under no listed group are pooled in "<section>-other".
                isOrphanPool = category.id.endsWith("-other"),
                movingMode = movingCategory != null,
                isMoving = movingCategory == category,
                toggleFocusRequester = null,
                onToggleHide = {
                    toggleHidden(playlist.id, section, category.id)
                },
                onMove = {
                    val moving = movingCategory
                    if (moving == category) movingCategory = null
                    else if (moving != null) {
                        // Put the moving category where the chosen one stands.
                        val reordered = list.filter { it != moving }.toMutableList()
                        // Inserting at the chosen category's index in the original list puts the
                        // moved one there. With A, B, C, D: moving A onto C gives B, C, A, D, and
                        // moving D onto B gives A, D, B, C.
                        reordered.add(list.indexOf(category), moving)
                        // reorder stores the new id order, and the local groups copy is updated
                        // too, so the list shows the change without a reload.
                        reorder(playlist.id, section, reordered.map { it.id })
                        groups = groups + (section to reordered)
                        // Clearing movingCategory ends move mode. Pressing the lifted row itself
                        // also cancels, through the first branch above.
                        movingCategory = null
                        keepFocus = true
                    } else {
                        // The first press lifts this category; the next press on another row drops
                        // it there.
                        movingCategory = category
                    }
                },
            )
        }

        // The none note appears only after loading finishes with an empty list, and its text says
        // whether the playlist is off or nothing loaded.
        if (!loading && groups.values.all { it.isEmpty() }) {
            item(key = "none") {
                Note(
                    if (!playlist.enabled) stringResource(R.string.groups_playlist_off)
                    else stringResource(R.string.groups_none_loaded)
                )
            }
        }
    }
}

/**
 * Read and write helpers used by toggleGroup and moveGroup; each one just reads or assigns value.
 */
private fun readGroups(h: MutableState<Map<CatalogSection, List<CatalogCategory>>>) = h.value

private fun writeGroups(h: MutableState<Map<CatalogSection, List<CatalogCategory>>>, v: Map<CatalogSection, List<CatalogCategory>>) { h.value = v }

private fun readEnabled(h: MutableState<Boolean>) = h.value

private fun readExpanded(h: MutableState<Boolean>) = h.value

private fun readQuery(h: MutableState<String>) = h.value

private fun writeEnabled(h: MutableState<Boolean>, v: Boolean) { h.value = v }

private fun writeExpanded(h: MutableState<Boolean>, v: Boolean) { h.value = v }

/** Toggles a category in or out of the playlist's hidden groups. */
internal fun toggleGroup(
    playlist: Playlist,
    moved: MutableState<Boolean>,
    cleanId: String
) {
    // Membership decides the direction: a present id is removed and an absent one added, so
    // "vod-7" goes out on one call and back in on the next.
    val hidden = cleanId in playlist.hiddenGroups
    // The copy is written straight to the store, and no Catalogs.refresh call is made here.
    PlaylistStore.update(
        playlist.copy(
            hiddenGroups = if (hidden) playlist.hiddenGroups - cleanId
            else playlist.hiddenGroups + cleanId
        )
    )
    // Records the change by setting the moved state to true.
    writeExpanded(moved, true)
}

/**
 * Moves a category one slot (i → i + dir) within its section and saves the
 * order. groupOrder is global, so this section's ids are removed from it and
 * appended in their new order; the other entries keep their relative order.
 */
internal fun moveGroup(
    playlist: Playlist,
    groups: MutableState<Map<CatalogSection, List<CatalogCategory>>>,
    moved: MutableState<Boolean>,
    section: CatalogSection,
    i: Int,
    dir: Int
) {
    // A section with no loaded list leaves everything unchanged.
    val cats = readGroups(groups)[section] ?: return
    val j = i + dir
    // Both ends must be in range, so moving up from index 0 or down from the last index does
    // nothing.
    if (i !in cats.indices || j !in cats.indices) return
    // Ids are compared after their last '@', so "p1@42" becomes "42"; an id without '@' is kept
    // whole.
    val ids = cats.map { it.id.substringAfterLast('@') }.toMutableList()
    // For example, with ids 42, 43, 44, i 0 and dir 1, j is 1: removeAt(0) takes 42, and add(1, …)
    // gives 43, 42, 44.
    ids.add(j, ids.removeAt(i))
    // Every occurrence of these ids is dropped from groupOrder before the new order is appended,
    // so 9, 42, 43, 44 becomes 9, 43, 42, 44.
    val stripped = playlist.groupOrder.filterNot { it in ids }
    PlaylistStore.update(playlist.copy(groupOrder = stripped + ids))
    // The loaded categories are reordered the same way, so the page matches the stored order.
    writeGroups(groups, readGroups(groups) + (section to cats.toMutableList().also { it.add(j, it.removeAt(i)) }))
    writeExpanded(moved, true)
}

/**
 * Xtream line page. Host, username and password are edited into local buffers and saved only by
 * the apply row, while output format and the include toggles save at once and refresh the catalog.
 */
@Composable
fun XtreamParametersPage(playlistId: String, entry: FocusRequester, gate: DialogGate) {
    val playlists by PlaylistStore.playlists.collectAsStateWithLifecycle()
    val playlist = playlists.firstOrNull { it.id == playlistId }
    val scope = rememberCoroutineScope()

    // The field whose editor is open, and edit buffers for the line's fields;
    // the buffers start from the stored values.
    val editing = remember { mutableStateOf<LineField?>(null) }
    // Each buffer is keyed on its stored value, so when the store changes, for example after apply
    // saves a new host, that buffer restarts from the stored value.
    val host = remember(playlist?.host) { mutableStateOf(playlist?.host.orEmpty()) }
    val username = remember(playlist?.username) { mutableStateOf(playlist?.username.orEmpty()) }
    val password = remember(playlist?.password) { mutableStateOf(playlist?.password.orEmpty()) }
    // Notice under the list: the press-apply reminder, the output-format message, or whatever
    // applyXtreamSettings writes.
    val note = remember { mutableStateOf<String?>(null) }

    val outputFormatChanged = stringResource(R.string.output_format_note)
    val unsavedNote = stringResource(R.string.press_apply)
    // True while the apply check runs; it blocks a second apply and changes the apply row's note.
    val checking = remember { mutableStateOf(false) }

    // While no editor is open, focus goes to the last focused row, or to the
    // page's entry when there is none.
    val rowFocus = LocalRowFocus.current
    if (editing.value == null) {
        TakeFocus(rowFocus?.last ?: entry, playlistId)
    }

    // Keyed on the open editor, and the handler reads the editing state object directly when Back
    // fires.
    DisposableEffect(editing.value) { closeEditorOnDismiss(gate, editing) }
    // The state and effects above run before this return, so they keep their places when the
    // playlist is gone.
    if (playlist == null) {
        SettingsList { item(key = "gone") { CenteredNote(R.string.playlist_removed_note) } }
        return
    }

    // Any buffer that differs from the stored value switches the apply row to its sign-in note and
    // highlight.
    val fieldsChanged = host.value != playlist.host ||
        username.value != playlist.username ||
        password.value != playlist.password

    Box(modifier = Modifier.fillMaxSize()) {
        SettingsList(
            modifier = Modifier.settingsFocusEntry(entry),
            content = {
                item(key = "header") { PageHeader(R.string.playlist_xtream) }
                item(key = "host") {
                    // The host shows as its licensed name when LicenseGate knows it, else as the
                    // raw buffer, else as not set. It reflects the unsaved buffer, not the stored
                    // host.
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
                    // Switches to outputFormat.other and saves at once. The note names the new
                    // format by using the resource string as a format pattern with its label.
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
                    // Saved and refreshed at once, separately from the line buffers.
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
                    // Saved and refreshed at once, like the live toggle.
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
                    // Gets the buffers, the stored playlist and the checking and note states, so
                    // it can compare, check and save the line.
                    applyChangesItem(
                        fieldsChanged, scope, host, username, password,
                        playlist, checking, note,
                    )
                }
                item(key = "expiry") {
                    SettingRow(
                        title = stringResource(R.string.expiration_date),
                        onClick = {},
                        value = playlist.expiresAtSeconds?.let {
                            // expiresAtSeconds is multiplied by 1000 for Date's milliseconds, and
                            // null shows unknown. The row is disabled and its click does nothing.
                            DateFormat.getDateInstance().format(Date(it * 1000))
                        } ?: stringResource(R.string.unknown),
                        enabled = false,
                    )
                }
                note.value?.let { text -> item(key = "note") { Note(text) } }
            },
        )

        // At most one editor shows, for the field held in editing.
        editing.value?.let { field ->
            val hosts = LicenseGate.hosts
            // Host uses the picker only while hosts are licensed; otherwise it is typed like the
            // other fields.
            if (field == LineField.Host && hosts.isNotEmpty()) {
                HostChooser(
                    hosts = hosts,
                    selectedUrl = host.value,
                    onPick = { chosen ->
                        onHostPicked(chosen, unsavedNote, host, editing, note)
                    },
                    onCancel = { editing.value = null },
                )
            } else {
                // The editor starts from the buffer, so a reopened field shows what was typed
                // last, saved or not.
                FieldEditor(
                    label = stringResource(field.label),
                    value = when (field) {
                        // Each field edits its own buffer, and the same mapping is used in
                        // onFieldCommitted.
                        LineField.Host -> host.value
                        LineField.Username -> username.value
                        LineField.Password -> password.value
                    },
                    onChange = { value ->
                        onFieldCommitted(
                            field, value, unsavedNote, host, username, password, editing, note,
                        )
                    },
                    onDismiss = { editing.value = null },
                )
            }
        }
    }
}

// While a field editor is open, dismissing the page closes the editor instead.
private fun DisposableEffectScope.closeEditorOnDismiss(
    gate: DialogGate,
    editing: MutableState<LineField?>,
): DisposableEffectResult {
    // Returns true when it closed the editor and false when none was open.
    gate.onDismiss = {
        if (editing.value != null) {
            editing.value = null
            true
        } else {
            false
        }
    }
    return onDispose { gate.onDismiss = null }
}

@Composable
private fun LazyItemScope.applyChangesItem(
    fieldsChanged: Boolean,
    scope: CoroutineScope,
    host: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    playlist: Playlist,
    checking: MutableState<Boolean>,
    notice: MutableState<String?>,
) {
    val applyLabel = stringResource(R.string.apply_changes)
    // Note priority is checking first, then unsaved changes with the sign-in note, and otherwise
    // the reload note.
    val applyNote = when {
        checking.value -> stringResource(R.string.checking_line)
        fieldsChanged -> stringResource(R.string.apply_note_signin)
        else -> stringResource(R.string.apply_note_reload)
    }
    // checking and notice are not keys because they are state objects read inside the lambda, so
    // it sees their current values.
    val onApply: () -> Unit = remember(scope, host, username, password, playlist) {
        {
            // Clicks are ignored while a check runs.
            if (!checking.value) {
                checking.value = true
                notice.value = null
                // The line is checked with the panel first; the playlist is then repointed with
                // its other settings kept, and checking is cleared either way.
                scope.launch { applyXtreamSettings(host, username, password, playlist, notice, checking) }
            }
        }
    }
    SettingRow(
        title = applyLabel,
        subtitle = applyNote,
        onClick = onApply,
        highlighted = fieldsChanged,
    )
}

/**
 * Updates only the host buffer, closes the picker and shows the press-apply note; nothing is saved
 * until apply.
 */
private fun onHostPicked(
    picked: LicensedHost,
    unsavedNote: String,
    host: MutableState<String>,
    editing: MutableState<LineField?>,
    notice: MutableState<String?>,
) {
    host.value = picked.url
    editing.value = null
    notice.value = unsavedNote
}

/**
 * Stores the typed text in the matching buffer as given, untrimmed, then closes the editor and
 * shows the press-apply note.
 */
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

/**
 * Reads OutputFormat.label.
 */
private val OutputFormat.labelled: String
    get() = label

/**
 * Reorder icon for a group row. It is gold while the group is lifted and tertiary otherwise, and
 * its content description changes with the same state.
 */
@Composable
internal fun DragHandle(lifted: Boolean) {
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

/** Static lambdas of [PlaylistsScreen]'s LazyColumn items. */
internal object ComposableSingletonsPlaylistsScreenKt {
    /**
     * Each value is a fixed item body. The three playlist-gone values draw the same note from
     * R.string.playlist_gone.
     */
    val playlistGoneNoteA: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.playlist_gone)) }
    val manageGroupsHeader: @Composable LazyItemScope.() -> Unit =
        @Composable { SectionHeader(stringResource(R.string.manage_groups)) }
    val updateOptionsHeader: @Composable LazyItemScope.() -> Unit =
        @Composable { SectionHeader(stringResource(R.string.update_options)) }
    val playlistGoneNoteB: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.playlist_gone)) }
    val groupsReadingNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.groups_reading)) }
    val playlistGoneNoteC: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.playlist_gone)) }
    val xtreamParametersHeader: @Composable LazyItemScope.() -> Unit =
        @Composable { SectionHeader(stringResource(R.string.xtream_parameters)) }

}
