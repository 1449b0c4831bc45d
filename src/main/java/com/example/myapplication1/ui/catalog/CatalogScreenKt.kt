package com.example.myapplication1.ui.catalog

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.data.Catalog
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.PlaybackQueue
import com.example.myapplication1.ui.components.SortOrder
import com.example.myapplication1.ui.components.paceHeldDpad
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Picks the queue for a selected item: the open category's items, else the first row holding an
 * item with the same id, else the item alone.
 */
private fun playbackSiblings(
    category: CatalogCategory?,
    ready: CatalogUiState.Ready?,
    item: MediaItem,
): List<MediaItem> =
    category?.items
        ?: ready?.catalog?.rows?.firstOrNull { row ->
            row.items.any { it.id == item.id }
        }?.items
        ?: listOf(item)

private fun selectAndQueue(
    onItemSelected: (MediaItem) -> Unit,
    category: CatalogCategory?,
    ready: CatalogUiState.Ready?,
    item: MediaItem,
) {
    // The queue is opened before the selection callback runs, so the callback runs with it already
    // in place.
    PlaybackQueue.open(playbackSiblings(category, ready, item), item)
    onItemSelected(item)
}

/** Marks an overlay as open, reports lost focus and then runs [onOpen]. */
private fun openOverlay(
    onHasFocus: (Boolean) -> Unit,
    onOpen: () -> Unit,
    overlayOpen: MutableState<Boolean>,
) {
    // The flag is set first, so the catalog content is already disabled when onOpen runs.
    overlayOpen.value = true
    onHasFocus(false)
    onOpen()
}

/**
 * Returns [catalog] with the items of every row and every category reordered by [sort].
 * Returns [catalog] unchanged for [SortOrder.Default].
 */
private fun sortCatalog(catalog: Catalog, sort: SortOrder): Catalog {
    // Default returns the same catalog instance with no copy.
    if (sort == SortOrder.Default) return catalog
    return catalog.copy(
        rows = catalog.rows.map { row -> row.copy(items = sort.applyTo(row.items)) },
        categories = catalog.categories.map { category ->
            category.copy(items = sort.applyTo(category.items))
        },
    )
}

/**
 * The catalog route's body: an optional label above the catalog content, inside a
 * focus group that reports [focusValue] through [onHasFocus] whenever it gains focus.
 */
@Suppress("LongParameterList")
@Composable
private fun catalogRouteContent(
    onHasFocus: (Boolean) -> Unit,
    requestFocus: Boolean,
    focusRequester: FocusRequester,
    ready: CatalogUiState.Ready?,
    category: CatalogCategory?,
    section: CatalogSection,
    onItemSelected: (MediaItem) -> Unit,
    state: CatalogUiState,
    enabled: Boolean,
    onOpenCategory: (MediaItem) -> Unit,
    focusValue: Boolean,
    overlayOpen: MutableState<Boolean>,
    label: String?,
    model: CatalogViewModel,
    selectedCategory: CatalogCategory?,
    wideColumns: Boolean,
    myListState: State<List<MediaItem>>,
) {
    Column(
        modifier = Modifier
            .onFocusChanged {
                // Only gaining focus is reported here; losing focus to an overlay is reported as
                // false by openOverlay.
                if (it.hasFocus) onHasFocus(focusValue)
            }
            .focusGroup()
            .paceHeldDpad(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With a null label no label row is drawn, and the content takes the whole height.
        if (label != null) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MoodColors.textTertiary,
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(
                        top = 2.dp,
                        end = contentHorizontalPadding,
                    ),
            )
        }

        // My List toggling is passed only for the LiveTv section and is null elsewhere.
        // isSelectedCategory compares by reference, so an equal but distinct category object does
        // not count as selected. remember(model) keeps the retry reference stable until the model
        // changes.
        CatalogContent(
            state = state,
            section = section,
            modifier = Modifier.weight(1f),
            // The content stays disabled while an overlay is open.
            enabled = enabled && !overlayOpen.value,
            onRetry = remember(model) { model::retry },
            onItemSelected = { item -> selectAndQueue(onItemSelected, category, ready, item) },
            onOpenCategory = onOpenCategory,
            focusRequester = if (requestFocus) focusRequester else null,
            category = category,
            onToggleMyList = remember { LibraryStore::toggle }
                .takeIf { section == CatalogSection.LiveTv },
            isInMyList = { item -> myListState.value.any { it.id == item.id } },
            browseColumns = if (wideColumns) 6 else 4,
            isSelectedCategory = category === selectedCategory,
        )
    }
}
