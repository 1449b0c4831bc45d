/*
 * Wraps a key function that takes an index and a media item into a lookup by index alone, taking
 * the item from items first.
 */
package com.example.myapplication1.ui.player

import com.example.myapplication1.data.MediaItem

internal class ChannelListItemKey(
    private val key: (Int, MediaItem) -> Any,
    private val items: List<MediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
