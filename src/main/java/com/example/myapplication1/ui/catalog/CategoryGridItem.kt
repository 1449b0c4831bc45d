package com.example.myapplication1.ui.catalog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.ui.components.PosterCard
import com.example.myapplication1.ui.components.exitLeftToNav

/**
 * Per-item body of the category grid: a centred [PosterCard] wired for
 * directional focus.
 *
 *  - Cells in the first column leave to the navigation rail on left ([exitLeftToNav]).
 *  - The first cell carries [firstItemFocusRequester] only when [titlesTakeFocus] is on.
 */
@Composable
internal fun LazyGridItemScope.CategoryGridItem(
    index: Int,
    item: MediaItem,
    items: List<MediaItem>,
    columns: Int,
    onToggleFavourite: ((MediaItem) -> Unit)?,
    isFavourite: (MediaItem) -> Boolean,
    sortAbove: FocusRequester,
    titlesTakeFocus: Boolean,
    firstItemFocusRequester: FocusRequester?,
    onSelect: (MediaItem) -> Unit,
) {
    // Index of the final row; columns must be positive. With 10 items in 4 columns, lastRow is 9 /
    // 4 = 2, so indices 8 and 9 are in it.
    val lastRow = (items.size - 1) / columns
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Null when no toggle handler is given; the lambda is kept while the handler and item stay
        // the same.
        val toggle = onToggleFavourite?.let { toggleFavourite ->
            remember(toggleFavourite, item) { { toggleFavourite(item) } }
        }
        val favourite = isFavourite(item)
        // Keyed on the grid shape so the rules are rebuilt when the column count or item count
        // changes.
        val focusRules: FocusProperties.() -> Unit = remember(columns, index, lastRow, sortAbove) {
            {
                // The first row moves up to the sort control; the last row goes no further down.
                if (index / columns == 0) up = sortAbove
                if (index / columns == lastRow) down = FocusRequester.Cancel
            }
        }
        val modifier = Modifier
            .then(if (index % columns == 0) Modifier.exitLeftToNav() else Modifier)
            .focusProperties(focusRules)
            .then(
                if (index == 0 && titlesTakeFocus) {
                    // Without a requester, the first cell gets no extra modifier.
                    firstItemFocusRequester?.let { Modifier.focusRequester(it) } ?: Modifier
                } else {
                    Modifier
                }
            )
        val onClick = remember(onSelect, item) { { onSelect(item) } }
        PosterCard(item, onClick, modifier, toggle, favourite, null)
    }
}
