package com.example.myapplication1.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.example.myapplication1.data.HeroItem
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.ui.ContentHorizontalPadding
import com.example.myapplication1.ui.components.LocalFocusRestore
import com.example.myapplication1.ui.components.LocalSortFocusRequester
import com.example.myapplication1.ui.components.TakeInitialFocus
import com.example.myapplication1.ui.components.rememberHeroFocusPin

@Composable
private fun CategoryGrid(
    items: List<MediaItem>,
    modifier: Modifier = Modifier,
    firstItemFocusRequester: FocusRequester? = null,
    onSelect: (MediaItem) -> Unit = {},
    onToggleFavourite: ((MediaItem) -> Unit)? = null,
    isFavourite: (MediaItem) -> Boolean = { false },
    columns: Int = 4,
    featured: List<HeroItem> = emptyList(),
    title: String = "",
    suggested: List<MediaItem> = emptyList(),
    onSelectHero: (HeroItem) -> Unit = {},
    autoFocus: Boolean = false,
) {
    // Without a hero or suggestions row, the posters carry the sort pill's anchor
    // so Right still reaches it.
    val headed = featured.isNotEmpty() || suggested.isNotEmpty()
    val sortAnchor = LocalSortFocusRequester.current
    val posterSortAnchor = if (headed) null else sortAnchor
    val gridState = rememberLazyGridState()
    val heroPin = rememberHeroFocusPin(gridState)
    // Falls back to a local requester when the caller passes none.
    val firstItemRequester = firstItemFocusRequester ?: remember { FocusRequester() }
    // Which row at the top takes the first-item requester.
    val suggestionsOnTop = featured.isEmpty() && suggested.isNotEmpty()
    // This is true only when there is neither a hero nor suggestions.
    val gridOnTop = featured.isEmpty() && !suggestionsOnTop
    // Scroll the restored item back into view; focus itself is not moved here.
    val restore = LocalFocusRestore.current?.id
    // This reruns when the items change, so a restore id that is set before the list loads still
    // scrolls once the item appears; an id not in the list leaves the scroll untouched.
    LaunchedEffect(restore, items) {
        val restoredAt = items.indexOfFirst { it.id == restore }
        if (restoredAt < 0) return@LaunchedEffect
        // The full-width rows above the posters each hold a grid position too; add them.
        val rowsBefore = listOf(
            featured.isNotEmpty(),
            suggested.isNotEmpty(),
            headed && title.isNotEmpty(),
        ).count { it }
        // With a hero, suggestions and a title, those three rows come first, so a restored item at
        // index 5 scrolls to grid position 8.
        gridState.scrollToItem(rowsBefore + restoredAt)
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        state = gridState,
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = ContentHorizontalPadding, top = 14.dp,
            end = ContentHorizontalPadding, bottom = 28.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Hero, suggestions and section header span the whole grid.
        if (featured.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                FeaturedCarousel(
                    items = featured,
                    onSelect = onSelectHero,
                    focusRequester = firstItemRequester,
                    modifier = Modifier.onFocusChanged(heroPin),
                )
            }
        }
        if (suggested.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                SuggestionsSection(
                    items = suggested,
                    onSelect = onSelect,
                    focusRequester = if (suggestionsOnTop) firstItemRequester else null,
                )
            }
        }
        // This condition must match the title entry counted for the restore offset, or restored
        // scrolls land one position off.
        if (headed && title.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                CenteredSectionHeader(title = title)
            }
        }
        // Ids are the lazy keys, so they must be unique within items.
        itemsIndexed(items, key = { _, it -> it.id }) { index, item ->
            FilmCard(
                item,
                isFavorite = isFavourite(item),
                onToggleFavourite = onToggleFavourite,
                onSelect = { onSelect(item) },
                focusRequester = when {
                    index != 0 -> null
                    // When the posters are the top row, the first poster takes the requester,
                    // which may be the local fallback.
                    gridOnTop -> firstItemRequester
                    else -> firstItemFocusRequester
                },
                modifier = if (index % columns == columns - 1 && posterSortAnchor != null) {
                    // Only the last column gets this override: with 4 columns, posters 3, 7, 11
                    // and so on send Right to the sort pill.
                    Modifier.focusProperties { right = posterSortAnchor }
                } else Modifier,
            )
        }
    }
    // A plain poster grid skips this call, so it takes no initial focus here.
    if (headed) {
        TakeInitialFocus(firstItemRequester, gridState, autoFocus)
    }
}
