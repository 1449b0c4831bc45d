package com.example.myapplication1.ui.settings

import androidx.compose.runtime.MutableState
import com.example.myapplication1.data.license.LicensedHost
import com.example.myapplication1.data.xtream.XtreamCredentials
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val readBoolean: (MutableState<Boolean>) -> Boolean = { it.value }

private val writeBoolean: (MutableState<Boolean>, Boolean) -> Unit = { it, nv -> it.value = nv }

private val readDraft: (MutableState<DraftField?>) -> DraftField? = { it.value }

private val readField: (MutableState<DraftField>) -> DraftField = { it.value }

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
 * Applies the typed text to the field, then clears the in-progress marker.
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
    // Returns while an add is in flight, so repeated taps cannot start a second concurrent add.
    if (busyState.value) return
    val creds = XtreamCredentials(
        host = XtreamCredentials.normalizeHost(draft.host),
        username = draft.username.trim(),
        password = draft.password.trim(),
    )
    // An incomplete draft only shows the caller's error text; the busy flag stays untouched and
    // nothing is launched.
    if (!creds.isComplete) {
        error.value = err
        return
    }
    // Busy is set and the old error cleared before launching, so the guard above holds from this
    // point on.
    busyState.value = true
    error.value = null
    scope.launch {
        try {
            onAdd(creds)
        } catch (e: Exception) {
            // Any failure from onAdd is shown as the fixed failedMessage rather than the
            // exception's own text.
            error.value = failedMessage
        } finally {
            // Runs after success or failure, so the form never stays locked busy.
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
