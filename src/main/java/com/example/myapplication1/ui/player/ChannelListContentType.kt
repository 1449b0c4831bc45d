/*
 * Maps each index of the channel list to null, reading items[index] first, so an out-of-range
 * index throws.
 */
package com.example.myapplication1.ui.player

import com.example.myapplication1.data.MediaItem

internal class ChannelListContentType(
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
