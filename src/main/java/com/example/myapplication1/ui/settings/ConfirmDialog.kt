/*
 * Shows a modal yes/no question as a title, an optional body and a row of two DialogButtons, and
 * reports the choice through onConfirm or onCancel. Closing the window itself, by Back or a tap
 * outside, also calls onCancel. Focus is sent to the cancel button through a remembered
 * FocusRequester once the dialog's content is composed.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Asks a yes/no question over the screen. Focus starts on [cancel], so a stray OK never confirms;
 * Back cancels.
 */
@Composable
fun ConfirmDialog(
    title: String,
    body: String? = null,
    confirm: String,
    cancel: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Remembered, so the same requester stays bound to the cancel button across recompositions
    // instead of a new, unattached one being made.
    val cancelFocus = remember { FocusRequester() }
    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .background(MoodColors.surfaceElevated, RoundedCornerShape(12.dp))
                .border(1.dp, MoodColors.outline, RoundedCornerShape(12.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = MoodColors.textPrimary)
            // A null or blank body adds no Text, and spacedBy leaves no gap for it.
            if (!body.isNullOrBlank()) {
                Text(body, style = MaterialTheme.typography.bodyMedium, color = MoodColors.textSecondary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DialogButton(confirm, onClick = onConfirm)
                // Only this button carries the requester, so it gets first focus even though it
                // sits after confirm in the row.
                DialogButton(cancel, isPrimary = false, modifier = Modifier.focusRequester(cancelFocus), onClick = onCancel)
            }
        }
        // Runs once while the dialog is shown; runCatching ignores a request that fails, for
        // example if the button is not yet attached.
        LaunchedEffect(Unit) { runCatching { cancelFocus.requestFocus() } }
    }
}
