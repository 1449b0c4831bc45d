package com.example.myapplication1.ui.search

import com.example.myapplication1.data.tmdb.Genre

class GenreBoardContentType(
  private val contentType: (Genre) -> Any?,
  private val items: List<Genre>,
) : (Int) -> Any? {
  /**
   * index must lie within items, or the list lookup throws.
   */
  override fun invoke(index: Int) =
      contentType(items[index])
}
