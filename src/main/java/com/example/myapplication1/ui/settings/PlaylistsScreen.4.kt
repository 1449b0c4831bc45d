package com.example.myapplication1.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.example.myapplication1.ui.theme.MoodColors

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
    // One requester survives both modes, but it is attached only to the edit-mode text field.
    // requestFocus throws if no node is attached yet, which is why the effect above wraps the call
    // in runCatching.
    val focusRequester = remember { FocusRequester() }

    // Ensure focus when entering edit mode.
    LaunchedEffect(editing) { if (editing) runCatching { focusRequester.requestFocus() } }

    // The caller's modifier is applied only to the preview Surface. The edit layout uses its own
    // fixed 46dp height.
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
                // The draft is reseeded from value each time editing changes. Text from an earlier
                // edit session is never carried into a new one, and typing reaches the caller only
                // through onCommit.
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
                            // Only KeyDown is handled, so KeyUp events pass through unconsumed.
                            when (event.key) {
                                // Back and Escape also commit. No key here discards the draft, so
                                // leaving the field always reports the trimmed text.
                                Key.Back, Key.Escape, Key.Enter, Key.DirectionCenter -> {
                                    // onCommit does not leave edit mode by itself. The caller must
                                    // flip editing to false, or the field stays open. The IME Done
                                    // action calls it too.
                                    onCommit(draft.trim())
                                    // Consuming the KeyDown keeps the text field and focus search
                                    // from acting on the same key.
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
                // The value is shown as passed, so an empty string leaves only the label visible.
                Text(
                    text = value,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MoodColors.textPrimary,
                )
            }
        }
    }
}
