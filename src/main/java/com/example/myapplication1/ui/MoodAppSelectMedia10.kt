package com.example.myapplication1.ui

import androidx.compose.runtime.MutableState

import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.PlaybackRequest

/**
 * Adapts a tile's item-only callback to `MoodApp$select` by supplying the playback callback and
 * the four state holders given at construction.
 */
private class MoodAppSelectMedia10(
    private val onPlay: (PlaybackRequest) -> Unit,
    private val immersive: MutableState<Boolean>,
    private val immersiveBeforeTitle: MutableState<Boolean>,
    private val autoFocusContent: MutableState<Boolean>,
    private val openTitle: MutableState<MediaItem?>,
) : (MediaItem) -> Unit {
    /**
     * The states are passed by reference, so any writes made in `MoodApp$select` reach the owner's
     * state.
     */
    override fun invoke(item: MediaItem) {
        val onPlay = onPlay
        val immersive = immersive
        val immersiveBeforeTitle = immersiveBeforeTitle
        val autoFocusContent = autoFocusContent
        val openTitle = openTitle
        /** Forwards a content tile selection to MoodApp's select. */
        `MoodApp$select`(onPlay, immersive, immersiveBeforeTitle, autoFocusContent, openTitle, item)
    }
}
