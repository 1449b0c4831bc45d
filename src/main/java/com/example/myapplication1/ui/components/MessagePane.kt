/*
 * Shows a full-screen, centered message: an icon, a headline, wrapped body text and, optionally, a
 * button underneath. The button is composed only when an action label is given, and its icon and
 * click handler matter only then. A remembered focus requester is attached to the button. An
 * effect keyed on the auto-focus flag and the label then asks that requester for focus after
 * composition, so a D-pad user lands on the action without navigating.
 */
package com.example.myapplication1.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.example.myapplication1.ui.theme.MoodColors

@Composable
fun MessagePane(
    icon: ImageVector,
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    action: String? = null,
    actionIcon: ImageVector? = null,
    onAction: () -> Unit = {},
    autoFocus: Boolean = true,
) {
    // Remembered so recompositions keep the same requester; the effect below must target the
    // instance attached to the button, or requestFocus would fail.
    val focus = remember { FocusRequester() }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The 40dp bottom padding lifts the block slightly above the true center of the Box.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(bottom = 40.dp),
        ) {
            Icon(icon, contentDescription = null, tint = MoodColors.textTertiary, modifier = Modifier.size(34.dp))
            Spacer(Modifier.height(14.dp))
            Text(title, style = MaterialTheme.typography.headlineSmall, color = MoodColors.textPrimary)
            Spacer(Modifier.height(6.dp))
            // The fixed 300dp width makes long bodies wrap into centered lines instead of spanning
            // the screen.
            Text(
                body,
                style = MaterialTheme.typography.bodySmall,
                color = MoodColors.textTertiary,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(300.dp),
            )
            // With a null label neither the spacer nor the button is composed, so actionIcon and
            // onAction have no effect.
            if (action != null) {
                Spacer(Modifier.height(18.dp))
                Button(
                    onClick = onAction,
                    modifier = Modifier
                        .focusRequester(focus)
                        .exitLeftToNav(),
                    scale = ButtonDefaults.scale(focusedScale = 1.06f),
                    shape = ButtonDefaults.shape(shape = RoundedCornerShape(7.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = MoodColors.surfaceElevated,
                        contentColor = MoodColors.textPrimary,
                        focusedContainerColor = MoodColors.focus,
                        focusedContentColor = MoodColors.onAccent,
                    ),
                ) {
                    if (actionIcon != null) {
                        Icon(actionIcon, contentDescription = null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(action, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
    // Move focus onto the action button when one is shown.
    LaunchedEffect(autoFocus, action) {
        // runCatching swallows the IllegalStateException Compose throws when the requester is not
        // attached, so a failed focus request passes silently instead of crashing. Because the
        // effect is keyed on action, a changed label triggers a new request.
        if (autoFocus && action != null) runCatching { focus.requestFocus() }
    }
}
