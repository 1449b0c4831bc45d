package com.example.myapplication1.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.license.LicenseGate
import com.example.myapplication1.data.license.LicensedHost
import com.example.myapplication1.ui.components.HostChooser
import com.example.myapplication1.ui.components.HostRow
import com.example.myapplication1.ui.components.coversTouches
import com.example.myapplication1.ui.components.keepsFocus
import com.example.myapplication1.ui.theme.MoodColors
import kotlinx.coroutines.launch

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
    val scope = rememberCoroutineScope()
    // The host list is read once, when the card first composes. A licence change while the card is
    // open will not reach the Host row or the picker.
    val hosts = remember { LicenseGate.hosts }
    // Whether the host picker overlay is showing.
    var hostPickerOpen by remember { mutableStateOf(false) }
    // The field row currently being edited, if any.
    var editing by remember { mutableStateOf<DraftField?>(null) }
    var saving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Read here: `stringResource` can't be called from the click lambda below.
    val fillInFirstMessage = stringResource(R.string.fill_in_first)
    val playlistAddedMessage = stringResource(R.string.playlist_added)
    // Focus target for the Name field, used when no other field asks for focus.
    val nameFocus = remember { FocusRequester() }

    // Requesters are created lazily by getOrPut in the field loop and kept across recompositions.
    // On the first composition the map is empty, so focus falls back to Name.
    val fieldRequesters = remember { LinkedHashMap<DraftField, FocusRequester>() }
    // One-shot "focus this row" signal, read by the [TakeFocus] call below.
    var focusRequestField by remember { mutableStateOf<DraftField?>(null) }
    // While no row is being edited, hand focus to the requested field, falling back to Name.
    if (editing == null) {
        // Focus goes to Name when no field has been requested, or when the requested field has no
        // registered requester yet.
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
        // The panel takes 62% of the screen width, leaving the scrim visible at both sides.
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
                    val setupHost = draft.host
                    // This is keyed on field only; the lambda touches just local state. It records
                    // Host as the focus target so focus returns to this row when the picker
                    // closes.
                    val focusHost = remember(field) {
                        { hostPickerOpen = true; focusRequestField = field }
                    }
                    HostRow(
                        hosts = hosts,
                        currentHost = setupHost,
                        onOpenPicker = focusHost,
                        modifier = fieldMod,
                    )
                } else {
                    val value = draft.of(field)
                    val editor = editing == field
                    // The `remember`s keep the row lambdas stable across recompositions.
                    val editThisField = remember(field) {
                        { editing = field; focusRequestField = field }
                    }
                    // This is keyed on draft so each edit copies from the latest draft. A lambda
                    // holding an older draft would undo edits made since to other fields.
                    val applyDraftEdit = remember(draft, onDraft, field) {
                        { value: String ->
                            onDraft(
                                when (field) {
                                    DraftField.Name -> draft.copy(name = value)
                                    // Host is typed only when the licence lists no hosts. This
                                    // sets just hostAlias and leaves serverURL as it was. The
                                    // picker path sets both.
                                    DraftField.Host -> draft.copy(hostAlias = value)
                                    DraftField.Username -> draft.copy(username = value)
                                    DraftField.Password -> draft.copy(password = value)
                                },
                            )
                        }
                    }
                    DraftRow(
                        field, value, editor, onFocus = editThisField, onValueChange = applyDraftEdit,
                        modifier = fieldMod,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            errorMessage?.let { message ->
                Spacer(Modifier.height(2.dp))
                Text(message, color = MoodColors.gold, style = MaterialTheme.typography.labelLarge)
            }

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                DialogButton(
                    label = if (saving) stringResource(R.string.checking) else stringResource(R.string.settings_add_playlist),
                    onClick = remember(fillInFirstMessage, draft, scope, onDone, playlistAddedMessage) {
                        {
                            // The trimmed name, username and password are what get checked and
                            // sent. The host is passed as it stands.
                            val name = draft.name.trim()
                            // Host is optional; name, username and password are required.
                            val user = draft.username.trim()
                            val pass = draft.password.trim()
                            when {
                                // A field holding only spaces counts as empty here.
                                name.isEmpty() || user.isEmpty() || pass.isEmpty() -> {
                                    errorMessage = fillInFirstMessage
                                }
                                else -> {
                                    // The label switches to the "checking" text until the
                                    // coroutine below finishes. The old error is cleared so it
                                    // does not linger during the check.
                                    saving = true
                                    errorMessage = null
                                    // The coroutine lives in the composition's scope. If the card
                                    // leaves composition mid-request, it is cancelled and neither
                                    // onDone nor an error runs.
                                    scope.launch {
                                        val failure = addPlaylistByLogin(name, draft.host, user, pass)
                                        // The flag is cleared before either outcome, so a failed
                                        // attempt leaves the button ready for another try.
                                        saving = false
                                        // A null result means success. Any other value is the
                                        // message to show under the fields.
                                        if (failure == null) {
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
                DialogButton(stringResource(R.string.action_cancel), isPrimary = false, onClick = remember(onCancel) { { onCancel() } })
            }
        }

        // The host picker overlay, drawn over the panel while open.
        if (hostPickerOpen) {
            val hostPickerCurrent = draft.host
            // This is keyed on draft so the picked host is merged into the current draft. Alias
            // and server URL are set together and the picker closes.
            val pickHost = remember(onDraft, draft) {
                { host: LicensedHost ->
                    onDraft(draft.copy(hostAlias = host.alias, serverURL = host.urlForForm))
                    hostPickerOpen = false
                }
            }
            // No keys are needed because this only writes local state.
            val dismissHostPicker = remember { { hostPickerOpen = false } }
            HostChooser(
                hosts = hosts,
                currentHost = hostPickerCurrent,
                onPick = pickHost,
                onDismiss = dismissHostPicker,
            )
        }
    }

}
