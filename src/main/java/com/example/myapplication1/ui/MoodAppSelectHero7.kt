package com.example.myapplication1.ui

import androidx.compose.runtime.MutableState

import com.example.myapplication1.data.HeroItem
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.PlaybackRequest

/**
 * Adapts a hero item-only callback to `MoodApp$selectHero` by supplying the playback callback and
 * the four state holders given at construction.
 */
private class MoodAppSelectHero7(
    private val onPlay: (PlaybackRequest) -> Unit,
    private val immersive: MutableState<Boolean>,
    private val immersiveBeforeTitle: MutableState<Boolean>,
    private val autoFocusContent: MutableState<Boolean>,
    private val openTitle: MutableState<MediaItem?>,
) : (HeroItem) -> Unit {
    /**
     * The states are passed by reference, so any writes made in `MoodApp$selectHero` reach the
     * owner's state.
     */
    override fun invoke(item: HeroItem) {
        val onPlay = onPlay
        val immersive = immersive
        val immersiveBeforeTitle = immersiveBeforeTitle
        val autoFocusContent = autoFocusContent
        val openTitle = openTitle
        /** Forwards a hero item selection to MoodApp's selectHero. */
        `MoodApp$selectHero`(onPlay, immersive, immersiveBeforeTitle, autoFocusContent, openTitle, item)
    }
}
