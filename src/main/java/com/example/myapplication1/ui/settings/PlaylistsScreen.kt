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
        // Content sits 16.dp in from each side and is centred vertically within the row's 64.dp
        // height.
        Row(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The enabled state is shown by the check-circle's shape.
            CheckCircle(playlist.enabled, 24.dp)
            Spacer(Modifier.width(14.dp))

            // The weight of 1f gives the name and counts all the width the check-circle and the
            // right-hand label leave, so a long name ends in an ellipsis instead of pushing the
            // label out of the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The name and the counts line each stay on one line, so a long value never wraps
                // and its excess ends in an ellipsis.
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

            // A disabled playlist always shows the "off" label, so an update passed for it is
            // never shown. The update label appears only on enabled rows.
            if (!playlist.enabled) {
                Text(
                    stringResource(R.string.off),
                    style = MaterialTheme.typography.labelLarge,
                    color = MoodColors.textTertiary,
                    fontWeight = FontWeight.Bold,
                )
            } else if (update != null) {
                // The update supplies both the string resource for its label and the colour it is
                // drawn in.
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
