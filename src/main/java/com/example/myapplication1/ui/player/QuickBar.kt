/*
 * Draws the player's quick-settings overlay: a bar with one cell per QuickItem, and a picker
 * listing track choices for one kind. QuickBar takes each cell's value text from
 * PlaybackControls.summaryOf for the track kinds, or from the current AspectMode's label for the
 * aspect cell. QuickPicker shows TrackChoice rows, scrolls the highlighted index into view and
 * puts a check on choices flagged as selected. Neither composable keeps its own selection: the
 * caller passes in selected or highlighted and gets taps back through onItem (the QuickItem) or
 * onChoice (the list index).
 */
package com.example.myapplication1.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.material.icons.outlined.ClosedCaption
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.ui.components.onTouchTap
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Focus here is only visual: the cell equal to selected is drawn highlighted, and the caller moves
 * selected in response to key or tap input.
 */
@Composable
fun QuickBar(
    controls: PlaybackControls,
    aspect: AspectMode,
    selected: QuickItem,
    modifier: Modifier = Modifier,
    onItem: (QuickItem) -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.72f))
            .padding(horizontal = 34.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cells appear in the enum's declaration order, so reordering QuickItem entries reorders
        // the bar.
        QuickItem.entries.forEach { item ->
            val (icon, value) = when (item) {
                QuickItem.Video -> Icons.Outlined.Videocam to controls.summaryOf(TrackKind.Video)
                QuickItem.Audio -> Icons.Outlined.VolumeUp to controls.summaryOf(TrackKind.Audio)
                // Subtitles read their summary from TrackKind.Text, not from a subtitle-specific
                // kind.
                QuickItem.Subtitles -> Icons.Outlined.ClosedCaption to controls.summaryOf(TrackKind.Text)
                QuickItem.Aspect -> Icons.Outlined.AspectRatio to stringResource(aspect.label)
            }
            // The modifier adds only a tap handler. Key focus does not pass through the cell
            // itself.
            QuickCell(
                icon = icon,
                value = value,
                label = stringResource(item.label),
                focused = item == selected,
                modifier = Modifier.onTouchTap { onItem(item) },
            )
        }
    }
}

@Composable
private fun QuickCell(
    icon: ImageVector,
    value: String,
    label: String,
    focused: Boolean,
    modifier: Modifier = Modifier,
) {
    // With four entries, the bar needs 4 × 150 + 3 × 28 + 2 × 34 = 752dp of width before cells are
    // squeezed.
    Column(
        modifier = modifier
            .width(150.dp)
            .background(
                if (focused) Color.White.copy(alpha = 0.16f) else Color.Transparent,
                RoundedCornerShape(10.dp),
            )
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label string is used only as the icon's content description and is never drawn as
        // text, so the visible text is the value alone.
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = if (focused) MoodColors.focus else MoodColors.textPrimary,
        )
        Spacer(Modifier.height(6.dp))
        // Long summaries wrap to two lines and then end in an ellipsis, because the cell width is
        // fixed.
        Text(
            value,
            style = MaterialTheme.typography.labelLarge,
            color = if (focused) MoodColors.textPrimary else MoodColors.textSecondary,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Compact track picker: a title over a scrollable list of choices. The highlighted
 * row is scrolled into view and the selected choice is marked with a ✓.
 */
@Composable
fun QuickPicker(
    title: String,
    choices: List<TrackChoice>,
    highlighted: Int,
    modifier: Modifier = Modifier,
    onChoice: (Int) -> Unit = {},
) {
    val listState = rememberLazyListState()
    // This effect is keyed on highlighted alone, so it re-runs only when the highlight moves, not
    // when choices change. The indices check skips scrolling for a value such as -1 or one past
    // the end.
    LaunchedEffect(highlighted) {
        if (highlighted in choices.indices) listState.animateScrollToItem(highlighted)
    }
    Column(
        modifier = modifier
            .width(460.dp)
            .background(Color.Black.copy(alpha = 0.90f), RoundedCornerShape(12.dp))
            .padding(18.dp),
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            color = MoodColors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))
        // An empty list shows the single-track message instead of the LazyColumn. The remembered
        // list state is kept but goes unused.
        if (choices.isEmpty()) {
            Text(
                stringResource(R.string.only_one_track),
                style = MaterialTheme.typography.labelLarge,
                color = MoodColors.textTertiary,
            )
        } else {
            // The fixed 220dp height bounds the picker, and extra rows scroll inside it.
            LazyColumn(
                state = listState,
                modifier = Modifier.height(220.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                contentPadding = PaddingValues(bottom = 4.dp),
            ) {
                // Choice ids serve as lazy keys, and Compose rejects duplicate keys, so ids must
                // be unique within one list. onChoice still receives the row's position index, not
                // the id.
                itemsIndexed(choices, key = { _, choice -> choice.id }) { index, choice ->
                    Row(
                        modifier = Modifier.onTouchTap { onChoice(index) }
                            .fillMaxWidth()
                            .background(
                                if (index == highlighted) {
                                    Color.White.copy(alpha = 0.16f)
                                } else {
                                    Color.Transparent
                                },
                                RoundedCornerShape(8.dp),
                            )
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The 22dp box is kept even without a check, so labels on checked and
                        // unchecked rows line up.
                        Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                            if (choice.selected) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = MoodColors.gold,
                                )
                            }
                        }
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) gives the text column the width left after the check slot,
                        // which lets the one-line label ellipsize instead of pushing the row
                        // wider.
                        Column(Modifier.weight(1f)) {
                            Text(
                                choice.label,
                                style = MaterialTheme.typography.titleSmall,
                                color = MoodColors.textPrimary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Detail is optional and has no line limit, so a long detail makes its
                            // row taller.
                            choice.detail?.let { detail ->
                                Text(
                                    detail,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = MoodColors.textTertiary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
