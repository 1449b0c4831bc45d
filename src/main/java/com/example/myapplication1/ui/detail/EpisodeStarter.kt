package com.example.myapplication1.ui.detail

import com.example.myapplication1.data.Episode
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.TitleDetail

/** Reference to startEpisode bound to the title and the play callback. */
internal class EpisodeStarter(
    private val detail: TitleDetail,
    private val onPlay: (PlaybackRequest) -> Unit,
) : (Episode) -> Unit {
    /**
     * SeasonItem remembers this keyed on detail and onPlay, giving episode cards a stable handler.
     */
    override fun invoke(ep: Episode) {
        startEpisode(detail, onPlay, ep)
    }
}
