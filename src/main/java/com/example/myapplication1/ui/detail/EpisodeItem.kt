/*
 * Renders one episode row of a lazy list by index. It reads the episode, works out its watched
 * fraction from the resume mark stored under its stream URL, and gives EpisodeCard a remembered
 * click action and a modifier.
 */
package com.example.myapplication1.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.example.myapplication1.data.Episode
import com.example.myapplication1.data.ResumeStore

class EpisodeItem(
    private val items: List<Episode>,
    private val marks: Map<String, ResumeStore.Mark>,
    private val onPlayEpisode: (Episode) -> Unit,
    private val firstFocus: FocusRequester?,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val ep = items[index]
        // Marks are keyed by streamUrl, so an episode with no stored mark passes null here.
        val fraction = ep.watchedFraction(marks[ep.streamUrl])
        // Only the first episode gets the focus requester, when one is given.
        val onCardClick = remember(onPlayEpisode, ep) { PlayEpisodeAction(onPlayEpisode, ep) }
        val itemModifier = if (index == 0 && firstFocus != null) {
            Modifier.focusRequester(firstFocus)
        } else {
            Modifier
        }
        EpisodeCard(
            episode = ep,
            watchedFraction = fraction,
            onClick = onCardClick,
            modifier = itemModifier,
        )
    }
}
