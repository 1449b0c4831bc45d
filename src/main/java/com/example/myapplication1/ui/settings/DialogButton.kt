/*
 * Draws one dialog action as a TV Button that grows to 1.05x when focused. isPrimary picks gold or
 * elevated-surface colours at rest. The label turns onAccent on focus in both styles.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.ui.theme.MoodColors

/** A dialog's action: the primary one is filled with the accent, the others are quiet until focused. */
@Composable
fun DialogButton(
    label: String,
    isPrimary: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Both focused backgrounds, goldBright and focus, take onAccent text, so focusedContentColor
    // does not depend on isPrimary.
    Button(
        onClick = onClick,
        modifier = modifier,
        scale = ButtonDefaults.scale(focusedScale = 1.05f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(7.dp)),
        colors = ButtonDefaults.colors(
            containerColor = if (isPrimary) MoodColors.gold else MoodColors.surfaceElevated,
            contentColor = if (isPrimary) MoodColors.onAccent else MoodColors.textPrimary,
            focusedContainerColor = if (isPrimary) MoodColors.goldBright else MoodColors.focus,
            focusedContentColor = MoodColors.onAccent,
        ),
    ) {
        Text(label, style = MaterialTheme.typography.titleMedium)
    }
}
