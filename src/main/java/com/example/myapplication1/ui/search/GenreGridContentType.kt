package com.example.myapplication1.ui.search

import com.example.myapplication1.data.MediaItem

/**
 * Maps every index to null, so all grid cells share one content type.
 */
class GenreGridContentType(
  private val items: List<MediaItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Bounds-checks the index; every item shares the default content type.
    items[index]
    return null
  }
}
