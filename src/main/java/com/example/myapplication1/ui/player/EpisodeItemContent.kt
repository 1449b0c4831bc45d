/*
 * Draws one episode card for a lazy list from the request at index i. It marks the card as
 * selected when i equals selected, and shows a "now playing" badge when i equals playing. The
 * heading is the code that EpisodeCode.find pulls from the subtitle, or the 1-based position if
 * there is none. An optional name line follows the heading. A tap calls onPick with the card's
 * index through a remembered EpisodePickAction.
 */
package com.example.myapplication1.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.example.myapplication1.R
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.ui.components.onTouchTap
import com.example.myapplication1.ui.theme.MoodColors

internal class EpisodeItemContent(
    private val items: List<PlaybackRequest>,
    private val selected: Int,
    private val onPick: (Int) -> Unit,
    private val playing: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is outside the list, so the caller must pass only valid indices.
        val request = items[i]
        // Selection and playback are checked separately, so one card can be both selected and
        // playing, or neither.
        val isSelected = i == selected
        val isPlaying = i == playing
        // This is null when find returns null or the match has a null value. The heading then
        // falls back to the position.
        val code = EpisodeCode.find(request.subtitle)?.value
        val name = episodeName(request.subtitle, request.title)
        val shape = RoundedCornerShape(12.dp)
        // Because i is a remember key, each card keeps one action object across recompositions
        // until onPick or i changes.
        val onTap = remember(onPick, i) { EpisodePickAction(onPick, i) }
        Column(
            modifier = Modifier
                .width(240.dp)
                .background(
                    if (isSelected) MoodColors.surfaceHover else MoodColors.surfaceElevated.copy(alpha = 0.9f),
                    shape,
                )
                .border(
                    if (isSelected) 2.dp else 1.dp,
                    if (isSelected) MoodColors.gold else MoodColors.outline,
                    shape,
                )
                .onTouchTap(onTap)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // With no code, the card at index 2 shows "3".
                Text(
                    text = PlaybackControls.ltr(code ?: (i + 1).toString()),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = if (isSelected) MoodColors.gold else MoodColors.textPrimary,
                )
                // The spacer sits inside the check, so cards that are not playing have no trailing
                // gap.
                if (isPlaying) {
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = stringResource(R.string.now_playing),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp),
                        modifier = Modifier
                            .background(MoodColors.gold, RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = MoodColors.background,
                    )
                }
            }
            // A blank name leaves out both the spacer and the text, so the card is only as tall as
            // the heading row.
            if (name.isNotBlank()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = name,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MoodColors.textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
