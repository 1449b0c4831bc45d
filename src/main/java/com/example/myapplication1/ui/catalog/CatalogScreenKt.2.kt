package com.example.myapplication1.ui.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.ui.components.PosterRow
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Emits the grid in a fixed order: featured hero, suggested row, titles heading, then the items.
 * Each header is optional, so the items may start at grid position 0 to 3.
 */
private fun categoryGridLambda6(
    heroItems: List<HeroItem>,
    suggestedItems: List<MediaItem>,
    showTitlesHeading: Boolean,
    title: String,
    gridItems: List<MediaItem>,
    topFocusRequester: FocusRequester,
    onHeroClick: (HeroItem) -> Unit,
    onHeroFocusChanged: (Boolean) -> Unit,
    onItemLongClick: (MediaItem) -> Unit,
    onItemClick: (MediaItem) -> Unit,
    onItemFocus: (MediaItem) -> Unit,
    suggestedTakesFocus: Boolean,
    columnsCount: Int,
    lastGridFocusTarget: FocusRequester,
    autoFocusGrid: Boolean,
    initialFocusRequester: FocusRequester,
    lazyGrid: LazyGridScope
) {
    if (heroItems.isNotEmpty()) {
        // A full-line span keeps the hero on its own row whatever columnsCount is. An empty
        // heroItems list leaves it out entirely.
        lazyGrid.item(
            key = "featured",
            span = { GridItemSpan(maxLineSpan) },
            contentType = "featured"
        ) {
            // The hero always gets topFocusRequester. The suggested row shares the same requester
            // but only attaches it when suggestedTakesFocus is true.
            FeaturedHero(
                heroItems,
                topFocusRequester,
                {
                    onHeroClick(it)
                },
                onHeroFocusChanged,
                Modifier.padding(bottom = 6.dp)
            )
        }
    }
    if (suggestedItems.isNotEmpty()) {
        lazyGrid.item(
            key = "suggested",
            span = { GridItemSpan(maxLineSpan) },
            contentType = "suggested"
        ) {
            categoryGridSuggested(
                topFocusRequester,
                suggestedItems,
                {
                    onItemLongClick(it)
                },
                {
                    onItemClick(it)
                },
                {
                    onItemFocus(it)
                },
                suggestedTakesFocus
            )
        }
    }
    // The heading needs both the flag and a non-empty title, so an empty title never produces a
    // bare divider.
    if (showTitlesHeading && title.length > 0) {
        lazyGrid.item(
            key = "titles-heading",
            span = { GridItemSpan(maxLineSpan) },
            contentType = "heading"
        ) {
            TitlesHeading(title)
        }
    }
    // Keys must be unique across the whole grid, so no item.id may repeat or equal "featured",
    // "suggested" or "titles-heading". Lazy grids reject duplicate keys. The index passed on
    // counts within gridItems only, so the headers never shift it.
    lazyGrid.itemsIndexed(
        gridItems,
        key = { _, item -> item.id }
    ) { index, it ->
        CategoryGridItem(
            i = index,
            it = it,
            gridItems = gridItems,
            columnsCount = columnsCount,
            onItemClick = {
                onItemClick(it)
            },
            onItemFocus = {
                onItemFocus(it)
            },
            lastGridFocusTarget = lastGridFocusTarget,
            autoFocusGrid = autoFocusGrid,
            initialFocusRequester = initialFocusRequester,
            onItemLongClick = {
                onItemLongClick(it)
            }
        )
    }
}

@Composable
private fun LazyGridItemScope.categoryGridSuggested(
    focusRequester: FocusRequester,
    items: List<MediaItem>,
    onItemLongClick: (MediaItem) -> Unit,
    onItemClick: (MediaItem) -> Unit,
    onItemFocus: (MediaItem) -> Unit,
    takesFocus: Boolean
) {
    val rowTitle = stringResource(R.string.you_may_also_like)
    PosterRow(
        rowTitle,
        items,
        {
            onItemLongClick(it)
        },
        Modifier.bleed(contentHorizontalPadding).padding(bottom = 6.dp),
        // The row only gets the shared focus requester when it should receive focus.
        if (takesFocus) focusRequester else null,
        {
            onItemClick(it)
        },
        {
            onItemFocus(it)
        }
    )
}

@Composable
private fun TitlesHeading(title: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This is a 1 dp full-width divider drawn above the heading row.
        Box(
            modifier = Modifier.fillMaxWidth().height(1.dp).background(MoodColors.outline)
        )
        Row(
            modifier = Modifier.padding(top = 22.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip is applied before background so the 4×24 dp accent bar is painted with rounded
            // corners.
            Box(
                modifier = Modifier.size(
                    width = 4.dp,
                    height = 24.dp
                ).clip(RoundedCornerShape(2.dp)).background(MoodColors.focus)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = title,
                color = MoodColors.textPrimary,
                style = MaterialTheme.typography.headlineSmall
            )
        }
    }
}
