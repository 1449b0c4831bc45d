package com.example.myapplication1.ui.search

import com.example.myapplication1.data.tmdb.Genre

class GenreBoardItemKey(private val key: (Genre) -> Any, private val items: List<Genre>) :
    (Int) -> Any? {
  /**
   * index must lie within items; each key must be unique within the list.
   */
  override fun invoke(index: Int) = key(items[index])
}
