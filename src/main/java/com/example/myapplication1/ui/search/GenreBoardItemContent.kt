package com.example.myapplication1.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.myapplication1.data.tmdb.Genre

class GenreBoardItemContent(
  private val items: List<Genre>,
  private val onPick: (Genre) -> Unit,
) : @Composable (LazyItemScope.(Int) -> Unit) {
  @Composable
  override fun invoke(LazyItemScope: LazyItemScope, it: Int) {
    val genre = items[it]
    // Keyed on onPick and genre, so the chip keeps the same click lambda across recompositions.
    GenreChip(genre = genre, onClick = remember(onPick, genre) { { onPick(genre) } })
  }
}
