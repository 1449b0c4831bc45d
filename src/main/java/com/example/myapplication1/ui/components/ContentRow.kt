/*
 * Builds the horizontally scrolling content rows for a TV screen: a poster row and a
 * continue-watching row, each stacking a shared header and a 10dp gap above a LazyRow of cards.
 * Both rows key their cards by item id and apply exitLeftToNav to the card at index 0 only.
 * PosterRow can also attach a caller's FocusRequester to that first card, and it passes long-click
 * and favourite state down to PosterCard. The header shows the title, an optional trailing slot,
 * and two chevron scroll hints pushed to the far end.
 */
package com.example.myapplication1.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.example.myapplication1.R
import com.example.myapplication1.data.ContinueItem
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.ui.theme.MoodColors

/**
 * The header and both LazyRows share this horizontal padding, so the title lines up with the first
 * card before scrolling.
 */
private val RowContentPadding = PaddingValues(horizontal = 22.dp)
private val CardSpacing = 12.dp

@Composable
fun PosterRow(
    title: String,
    items: List<MediaItem>,
    onItemClick: (MediaItem) -> Unit,
    modifier: Modifier = Modifier,
    firstItemFocusRequester: FocusRequester? = null,
    onItemLongClick: ((MediaItem) -> Unit)? = null,
    isFavourite: (MediaItem) -> Boolean = { false },
    headerTrailing: (@Composable () -> Unit)? = null,
) {
    Column(modifier = modifier) {
        RowHeader(title = title, trailing = headerTrailing)

        Spacer(modifier = Modifier.height(10.dp))

        LazyRow(
            contentPadding = RowContentPadding,
            horizontalArrangement = Arrangement.spacedBy(CardSpacing),
        ) {
            // Keys come from item.id, so ids must be unique within the list because LazyRow
            // rejects duplicate keys. An empty list shows only the header.
            itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
                val base = if (index == 0) Modifier.exitLeftToNav() else Modifier
                // The requester goes only on index 0, chained after exitLeftToNav. With a null
                // requester, the first card gets just the base modifier.
                val fr = if (index == 0 && firstItemFocusRequester != null) {
                    base.focusRequester(firstItemFocusRequester)
                } else {
                    base
                }

                PosterCard(
                    item = item,
                    onClick = { onItemClick(item) },
                    modifier = fr,
                    onLongClick = onItemLongClick?.let { handler -> { handler(item) } },
                    favourite = isFavourite(item),
                )
            }
        }
    }
}

@Composable
fun ContinueWatchingRow(
    title: String,
    items: List<ContinueItem>,
    onItemClick: (ContinueItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        RowHeader(title = title)
        Spacer(modifier = Modifier.height(10.dp))

        LazyRow(
            contentPadding = RowContentPadding,
            horizontalArrangement = Arrangement.spacedBy(CardSpacing),
        ) {
            // This row takes no focus requester, so index 0 gets only exitLeftToNav.
            itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
                val base = if (index == 0) Modifier.exitLeftToNav() else Modifier
                ContinueCard(
                    item = item,
                    onClick = { onItemClick(item) },
                    modifier = base,
                )
            }
        }
    }
}

@Composable
private fun RowHeader(title: String, trailing: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(RowContentPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = MoodColors.textPrimary,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The 18dp gap is added only when a trailing slot exists, so a bare title has no extra
        // space after it.
        if (trailing != null) {
            Spacer(modifier = Modifier.width(18.dp))
            trailing()
        }
        // This weighted spacer takes up all remaining width, which pushes the two hints to the end
        // of the row.
        Spacer(modifier = Modifier.weight(1f))
        // Left/right scroll hints at the end of the header.
        ScrollHint(icon = Icons.Outlined.ChevronLeft, description = stringResource(R.string.scroll_left))
        Spacer(modifier = Modifier.width(4.dp))
        ScrollHint(icon = Icons.Outlined.ChevronRight, description = stringResource(R.string.scroll_right))
    }
}

@Composable
private fun ScrollHint(icon: ImageVector, description: String) {
    // The fixed 18dp box around a 15dp icon keeps each hint the same size and centred, whatever
    // the glyph's bounds.
    Box(
        modifier = Modifier.size(18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(15.dp),
            tint = MoodColors.textTertiary,
        )
    }
}
