package com.example.myapplication1.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.ui.theme.MoodColors

// Submits the trimmed draft text from the keyboard action.
private fun KeyboardActionScope.submitDraft(onSubmit: (String) -> Unit, state: MutableState<String>) {
    // Whitespace-only input reaches onSubmit as an empty string.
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
        val text = when {
            value.isBlank() -> stringResource(field.hint)
            // The blank check runs first, so an empty or whitespace-only password shows the hint
            // instead of dots; otherwise one dot per character, so "abc" shows as "•••".
            field == DraftField.Password -> "•".repeat(value.length)
            else -> value
        }
        // Long values are cut to one line with an ellipsis; the hint also uses the tertiary colour
        // to set it apart from entered text.
        Text(
            text,
            style = MaterialTheme.typography.titleMedium,
            color = if (value.isBlank()) MoodColors.textTertiary else MoodColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
