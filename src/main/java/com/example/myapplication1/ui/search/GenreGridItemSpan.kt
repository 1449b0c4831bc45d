package com.example.myapplication1.ui.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.myapplication1.data.MediaItem

class GenreGridItemSpan(
  private val span: LazyGridItemSpanScope.(Int, MediaItem) -> GridItemSpan,
  private val items: List<MediaItem>,
) : LazyGridItemSpanScope.(Int) -> GridItemSpan {
  override fun invoke(
    LazyGridItemSpanScope: LazyGridItemSpanScope,
    index: Int,
  ): GridItemSpan {
    // Throws IndexOutOfBoundsException when index is outside items.
    val item = items[index]
    return span.invoke(LazyGridItemSpanScope, index, item)
  }
}
