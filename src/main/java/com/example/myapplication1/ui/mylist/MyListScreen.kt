/*
 * Shows the saved list: the route collects entries from the shared store and passes them to a
 * stateless content composable, which splits them into films and series. When both groups are
 * empty it shows a message pane. Otherwise it lays out up to two poster rows in a lazy column. One
 * remembered focus requester is shared by the first shown row, the side-nav handoff and the
 * initial-focus helper, so all three target the same poster. Sample entries feed previews of the
 * filled, films-only and empty states.
 */
package com.example.myapplication1.ui.mylist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MyListEntry
import com.example.myapplication1.data.MyListStore
import com.example.myapplication1.data.SampleCatalogs
import com.example.myapplication1.ui.components.MessagePane
import com.example.myapplication1.ui.components.PosterRow
import com.example.myapplication1.ui.components.SideNavHandoff
import com.example.myapplication1.ui.components.TakeInitialFocus
import com.example.myapplication1.ui.components.took
import com.example.myapplication1.ui.theme.MoodTvTheme

/** Backs the My List tab with the entries of [MyListStore]. */
@Composable
fun MyListRoute(
    modifier: Modifier = Modifier,
    autoFocus: Boolean = true,
    handoff: SideNavHandoff? = null,
    onSelect: (MediaItem) -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, and each new list emitted by the
    // store recomposes the content.
    val entries by MyListStore.shared.entries.collectAsStateWithLifecycle()
    MyListContent(entries, modifier, autoFocus, handoff, onSelect)
}

/**
 * The saved list: a row of films above a row of series (only the non-empty ones), or an
 * empty-state message when nothing is saved. Pure presentation, preview-safe.
 */
@Composable
fun MyListContent(
    entries: List<MyListEntry>,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    handoff: SideNavHandoff? = null,
    onSelect: (MediaItem) -> Unit = {},
) {
    // Filtering keeps store order, and entries in any other section appear in neither row. For
    // example, three films and no series give a single films row.
    val movies = entries.filter { it.section == CatalogSection.Movies }.map { it.item }
    val series = entries.filter { it.section == CatalogSection.Series }.map { it.item }
    // Remembered so the handoff lambda, the row and TakeInitialFocus keep referring to the same
    // requester across recompositions.
    val firstFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Returning here skips the DisposableEffect. If the list empties while shown, the effect
    // leaves composition and its onDispose clears focusEntry, so the side nav has no target.
    if (movies.isEmpty() && series.isEmpty()) {
        MessagePane(
            icon = Icons.Outlined.StarBorder,
            title = stringResource(R.string.my_list_empty),
            body = stringResource(R.string.my_list_empty_body),
            modifier = modifier,
            autoFocus = false,
        )
        return
    }

    // While this screen is shown, let the side nav hand focus to the first row.
    DisposableEffect(handoff) {
        // The effect is keyed on handoff, so a new handoff first disposes the old effect, clearing
        // the old focusEntry before setting the new one.
        handoff?.focusEntry = { firstFocus.took() }
        onDispose { handoff?.focusEntry = null }
    }

    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 18.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        if (movies.isNotEmpty()) {
            // Fixed keys let each row keep its item state when the other row appears or
            // disappears.
            item(key = "my-list-movies") {
                PosterRow(
                    title = stringResource(CatalogSection.Movies.label),
                    items = movies,
                    onItemClick = onSelect,
                    firstItemFocusRequester = firstFocus,
                )
            }
        }
        if (series.isNotEmpty()) {
            item(key = "my-list-series") {
                PosterRow(
                    title = stringResource(CatalogSection.Series.label),
                    items = series,
                    onItemClick = onSelect,
                    // Only the series row owns the handoff when the movies row above doesn't, so
                    // exactly one row holds [firstFocus].
                    firstItemFocusRequester = if (movies.isEmpty()) firstFocus else null,
                )
            }
        }
    }
    // Reached only on the non-empty path, with the same requester and list state. autoFocus
    // defaults to false here, so the previews take no initial focus.
    TakeInitialFocus(firstFocus, listState, enabled = autoFocus)
}

/** A throwaway saved list — four films over five series — to preview both shelves. */
private fun sample(): List<MyListEntry> {
    // first() throws if a sample catalog has no rows. take returns fewer than four or five items
    // if that row is shorter.
    val movies = SampleCatalogs.movies.rows.first().items.take(4)
    val series = SampleCatalogs.series.rows.first().items.take(5)
    return movies.map { MyListEntry(it, CatalogSection.Movies) } +
        series.map { MyListEntry(it, CatalogSection.Series) }
}

@PreviewTvViewport
@Composable
private fun MyListFilledPreview() {
    MoodTvTheme { MyListContent(sample()) }
}

@PreviewTvViewport
@Composable
private fun MyListMoviesOnlyPreview() {
    // Keeping only film entries gives the case where the movies row alone owns firstFocus.
    MoodTvTheme {
        MyListContent(
            sample().filter { it.section == CatalogSection.Movies },
        )
    }
}

@PreviewTvViewport
@Composable
private fun MyListEmptyPreview() {
    MoodTvTheme { MyListContent(emptyList()) }
}

/**
 * Holds the three preview bodies as stored lambdas, without the MoodTvTheme wrapper the preview
 * functions add.
 */
internal object ComposableSingletonsMyListScreenKt {

    // Each preview is kept as its own singleton lambda.

    internal val filledPreview: @Composable () -> Unit = {
        MyListContent(sample())
    }

    internal val moviesOnlyPreview: @Composable () -> Unit = {
        // Movies entries only.
        MyListContent(
            sample()
                .filter { it.section == CatalogSection.Movies },
        )
    }

    internal val emptyPreview: @Composable () -> Unit = {
        MyListContent(emptyList())
    }
}
