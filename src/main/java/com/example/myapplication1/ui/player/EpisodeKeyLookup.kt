/*
 * Builds a list key by passing an index and its item to key.
 */
package com.example.myapplication1.ui.player

import com.example.myapplication1.data.PlaybackRequest

internal class EpisodeKeyLookup(
    private val key: (Int, PlaybackRequest) -> Any,
    private val items: List<PlaybackRequest>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
