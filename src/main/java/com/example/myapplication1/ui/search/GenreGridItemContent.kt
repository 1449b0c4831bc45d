package com.example.myapplication1.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.PlaybackQueue
import com.example.myapplication1.ui.components.PosterCard
import com.example.myapplication1.ui.components.exitLeftToNav

class GenreGridItemContent(
  private val items: List<MediaItem>,
  private val itemsInlined: List<MediaItem>,
  private val columns: Int,
  private val onSelect: (MediaItem) -> Unit,
) : @Composable (LazyGridItemScope.(Int) -> Unit) {
  @Composable
  override fun invoke(LazyGridScope: LazyGridItemScope, it: Int) {
    val item = items[it]
    // columns must be nonzero. With 10 items and 4 columns, lastRow is 2, covering indices 8 and
    // 9.
    val lastRow = (itemsInlined.size - 1) / columns
    // The queue opens with the whole list, starting at this item, before onSelect runs.
    PosterCard(item = item, onClick = remember(itemsInlined, item, onSelect) {
        { PlaybackQueue.open(itemsInlined, item)
          // The first column exits left to navigation; moving down from the last row is cancelled.
          onSelect(item) } }, modifier = (if (it % columns == 0) Modifier.exitLeftToNav() else Modifier).focusProperties { if (it / columns == lastRow) down = FocusRequester.Cancel })
  }
}
