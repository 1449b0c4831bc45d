package com.example.myapplication1.ui.player

import com.example.myapplication1.data.PlaybackRequest

internal class EpisodeContentType(
    private val items: List<PlaybackRequest>,
) : (Int) -> Any? {
    // Every episode shares the same (null) content type.
    override fun invoke(i: Int): Any? {
        // An out-of-range position still throws here before null is returned.
        items[i]
        return null
    }
}
