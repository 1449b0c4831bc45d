package com.example.myapplication1.ui.detail

import com.example.myapplication1.data.Episode

/** Click handler that hands the given episode to [onPlayEpisode]. */
internal class PlayEpisodeAction(
    private val onPlayEpisode: (Episode) -> Unit,
    private val episode: Episode,
) : () -> Unit {
    /**
     * Uses the episode captured at creation; EpisodeItem recreates this when ep changes.
     */
    override fun invoke() {
        onPlayEpisode(episode)
    }
}
