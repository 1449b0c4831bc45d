package com.example.myapplication1.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.myapplication1.R
import com.example.myapplication1.data.Catalog
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.HeroItem
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.components.PosterRow
import com.example.myapplication1.ui.components.rememberHeroFocusPin
import com.example.myapplication1.ui.components.TakeInitialFocus
import com.example.myapplication1.ui.theme.MoodTvTheme

/**
 * Featured hero on top, then the "you may also like" suggestions, then the
 * category rails.
 *
 * [contentEntry] is the focus target for entering the content; when none is
 * given, a local one is remembered. It goes to the hero, else to the first
 * suggestion card, else to the first rail.
 */
@Composable
private fun CatalogRails(
    catalog: Catalog,
    section: CatalogSection,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = true,
    onSelect: (MediaItem) -> Unit,
    onSelectHero: (HeroItem) -> Unit,
    contentEntry: FocusRequester? = null,
    onToggleFavourite: ((MediaItem) -> Unit)? = null,
    isFavourite: (MediaItem) -> Boolean = { false },
) {
    // A caller-supplied requester is used as given; otherwise a local one is kept across
    // recompositions so the same entry target survives.
    val entry = contentEntry ?: remember { FocusRequester() }
    // The same list state goes to the hero pin and to TakeInitialFocus, so both act on this
    // column's scroll position.
    val listState = rememberLazyListState()
    // Passed to the featured hero as its focus callback.
    val pin = rememberHeroFocusPin(listState)
    val featured = catalog.featured
    val suggestions = rememberSuggestions(section)

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(top = 14.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // An empty featured list adds no hero item, and the entry requester then moves down to the
        // suggestions or the first rail.
        if (featured.isNotEmpty()) {
            // A fixed key keeps the hero's item state when the rows below change.
            item(key = "featured") {
                FeaturedHero(
                    featured,
                    entry,
                    onSelectHero,
                    pin,
                    Modifier.padding(horizontal = contentHorizontalPadding),
                )
            }
        }
        if (suggestions.isNotEmpty()) {
            item(key = "suggested") {
                PosterRow(
                    title = stringResource(R.string.you_may_also_like),
                    items = suggestions,
                    onSelect = onSelect,
                    // No hero above => entry lands on the first suggestion card.
                    requester = entry.takeIf { featured.isEmpty() },
                    onToggleFavourite = onToggleFavourite,
                    isFavourite = isFavourite,
                )
            }
        }
        // Rails are keyed by row id so each keeps its state when the rows change.
        items(count = catalog.rows.size, key = { catalog.rows[it].id }) { index ->
            val row = catalog.rows[index]
            PosterRow(
                title = row.title,
                items = row.items,
                onSelect = onSelect,
                // With neither a hero nor suggestions above, the first rail
                // takes the entry requester.
                requester = entry.takeIf { index == 0 && featured.isEmpty() && suggestions.isEmpty() },
                onToggleFavourite = onToggleFavourite,
                isFavourite = isFavourite,
            )
        }
    }
    // Initial focus is skipped when there is neither a hero nor a rail, even if suggestions are
    // shown; autoFocus = false always skips it.
    TakeInitialFocus(
        requester = entry,
        listState = listState,
        enabled = autoFocus && (featured.isNotEmpty() || catalog.rows.isNotEmpty()),
    )
}

/**
 * Both previews render the same previewCatalog data, one through the movies section and one
 * through the series section.
 */
@Preview
@Composable
private fun MoviesLoadedPreview() {
    MoodTvTheme {
        MoviesSection(state = previewCatalog(), modifier = Modifier.fillMaxSize())
    }
}

@Preview
@Composable
private fun SeriesLoadedPreview() {
    MoodTvTheme {
        SeriesSection(state = previewCatalog(), modifier = Modifier.fillMaxSize())
    }
}
