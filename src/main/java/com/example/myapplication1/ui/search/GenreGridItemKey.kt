package com.example.myapplication1.ui.search

import com.example.myapplication1.data.MediaItem

class GenreGridItemKey(
  private val key: (Int, MediaItem) -> Any,
  private val items: List<MediaItem>,
) : (Int) -> Any? {
  /**
   * key receives both the index and the item, so it can tell equal items apart by position.
   */
  override fun invoke(index: Int) = key(index, items[index])
}
