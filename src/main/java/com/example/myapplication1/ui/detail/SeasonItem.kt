/*
 * Renders one season section of a lazy list by index. It reads the current resume marks and gives
 * SeasonSection a remembered EpisodeStarter, so an episode click starts playback for this title
 * through onPlay.
 */
package com.example.myapplication1.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.ResumeStore
import com.example.myapplication1.data.Season
import com.example.myapplication1.data.TitleDetail

class SeasonItem(
    private val items: List<Season>,
    private val detail: TitleDetail,
    private val onPlay: (PlaybackRequest) -> Unit,
    private val firstEpisodeCard: FocusRequester?,
    private val marks: State<Map<String, ResumeStore.Mark>>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        // Reading marks.value during composition makes this item recompose whenever the marks
        // state changes.
        val resumeMarks = marks.value
        // Keyed on detail and onPlay, so the same starter is reused until either of them changes.
        val onEpisodePlay = remember(detail, onPlay) { EpisodeStarter(detail, onPlay) }
        // Only the first season gets the first-card focus requester.
        val seasonFirstCard = if (index == 0) firstEpisodeCard else null
        SeasonSection(season, resumeMarks, onEpisodePlay, seasonFirstCard)
    }
}
