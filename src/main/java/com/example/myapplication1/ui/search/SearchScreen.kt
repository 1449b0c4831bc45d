package com.example.myapplication1.ui.search

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.PlaybackQueue
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SearchHit
import com.example.myapplication1.data.tmdb.CastMember
import com.example.myapplication1.data.tmdb.Genre
import com.example.myapplication1.data.tmdb.GenreDirectory
import com.example.myapplication1.ui.components.MessagePane
import com.example.myapplication1.ui.components.PosterRow
import com.example.myapplication1.ui.components.SortOrder
import com.example.myapplication1.ui.components.VerticalPosterCard
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme
import kotlin.math.roundToInt
import androidx.compose.foundation.lazy.LazyItemScope
import com.example.myapplication1.data.SampleCatalogs
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import com.example.myapplication1.ui.components.PosterCard
import com.example.myapplication1.ui.components.exitLeftToNav
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * A centred spinner with a waiting note while a search runs.
 */
@Composable
private fun SearchingPane(query: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(56.dp),
                color = MoodColors.gold,
                strokeWidth = 4.dp,
            )
            Text(
                text = stringResource(R.string.please_wait),
                style = MaterialTheme.typography.titleMedium,
                color = MoodColors.textSecondary,
            )
            // A blank query, such as a genre search with no typed text, gets the generic searching
            // line; any other query is inserted into the searching_for string so the user sees
            // what is being looked up.
            Text(
                text = if (query.isBlank()) stringResource(R.string.searching)
                else stringResource(R.string.searching_for, query),
                style = MaterialTheme.typography.bodySmall,
                color = MoodColors.textTertiary,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Renders the search results for [state]: the genre board while idle, a waiting
 * pane while searching, and once results arrive either the genre grid (a genre
 * pick with no query) or one row per section, with a server choice when the
 * titles come from more than one playlist.
 */
@Composable
fun SearchResults(
    state: SearchUiState,
    query: String,
    modifier: Modifier = Modifier,
    onSelect: (MediaItem) -> Unit = {},
    onGenrePicked: (Genre) -> Unit = {},
    sortOrder: SortOrder = SortOrder.Default,
) {
    // Only the Idle board uses onGenrePicked, and only the Results branch uses onSelect and
    // sortOrder; Searching ignores every callback and shows the waiting pane with the current
    // query.
    when (state) {
        SearchUiState.Idle -> GenreBoard(
            modifier = modifier,
            onPick = onGenrePicked,
        )
        SearchUiState.Searching -> SearchingPane(query = query, modifier = modifier)
        is SearchUiState.Results -> {
            when {
                // This check comes before the isEmpty branch, so a pending result with no hits yet
                // keeps the waiting pane instead of flashing the no-results message; once a
                // pending result holds any hits, the rows below draw while more may still arrive.
                state.pending && state.hits.isEmpty() -> SearchingPane(query = query, modifier = modifier)
                // The title names the picked genre when there is one and otherwise the query, so a
                // genre with nothing in it reads differently from a text search that matched
                // nothing.
                state.isEmpty -> MessagePane(
                    icon = Icons.Outlined.SearchOff,
                    title = state.genre?.let { stringResource(R.string.nothing_in_genre, it.displayLabel) }
                        ?: stringResource(R.string.no_results, query),
                    body = stringResource(R.string.no_results_body),
                    modifier = modifier,
                    autoFocus = false,
                )
                // A genre pick with a blank query gets the six-column grid; a genre together with
                // typed text falls through to the row layout, which then shows the genre as a
                // heading above the rows.
                state.genre != null && query.isBlank() ->
                    GenreGrid(
                        genre = state.genre,
                        results = state.hits,
                        order = sortOrder,
                        modifier = modifier,
                        onSelect = onSelect,
                    )
                else -> {
                    val results = state.hits
                    // The server list is built from both the section hits and the person's
                    // credited titles, so the chips cover every title any row on this screen can
                    // show.
                    val titles = results.map { it.item } + state.personTitles
                    val servers = remember(titles) {
                        // serverOf takes the text before the first '@' of the id, so "p1@42" gives
                        // "p1" and an id without '@' gives the empty string; distinct keeps
                        // first-seen order, so the first chip is the server of the first hit.
                        titles.map { serverOf(it) }.distinct()
                    }
                    // The pick resets to the first server whenever the server list changes, and to
                    // the empty string when there are no titles; for ids "a@1", "b@2", "a@3" the
                    // servers are [a, b] and a is picked.
                    var picked by remember(servers) { mutableStateOf(servers.firstOrNull() ?: "") }
                    // With one server or none, nothing is filtered, so titles whose id lacks '@'
                    // still show; with two or more servers, only titles from the picked server
                    // pass into each row.
                    val filter: (List<MediaItem>) -> List<MediaItem> = { items ->
                        if (servers.size > 1) items.filter { serverOf(it) == picked } else items
                    }
                    val listState = rememberLazyListState()
                    LazyColumn(
                        state = listState,
                        modifier = modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            top = 18.dp,
                            bottom = 28.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // The chip row exists only when there is a real choice; its fixed key
                        // keeps it as the same list item while rows below it appear and disappear.
                        if (servers.size > 1) item(key = "search-servers") {
                            Row(
                                modifier = Modifier.padding(
                                    start = contentHorizontalPadding,
                                    bottom = 2.dp,
                                ),
                                verticalAlignment = Alignment.Top,
                            ) {
                                ServerChips(
                                    servers = servers,
                                    picked = picked,
                                    onPick = { picked = it },
                                )
                            }
                        }
                        // The genre heading appears only on the row layout, which means a genre
                        // was picked and a query was typed as well.
                        state.genre?.let { g -> item(key = "genre-heading") { Heading(g.displayLabel) } }
                        // Wrapping the person row in a lambda defers adding it until the loop
                        // reaches the null slot, so the row lands in that spot in the list; it is
                        // sorted, server-filtered and skipped when the filter leaves nothing.
                        val personRow = {
                            state.person?.let { person ->
                                val rowItems = sortOrder.applyTo(filter(state.personTitles))
                                if (rowItems.isNotEmpty()) item(key = "search-person") {
                                    // Clicking opens the playback queue over exactly this row's
                                    // filtered and sorted items, with the clicked item as the
                                    // start, before reporting the item to onSelect.
                                    PosterRow(
                                        title = stringResource(R.string.person_on_your_line, person.name),
                                        items = rowItems,
                                        onItemClick = { item ->
                                            PlaybackQueue.open(rowItems, item)
                                            onSelect(item)
                                        },
                                    )
                                }
                            }
                        }
                        // null marks where the person's row goes: after series, before live TV.
                        listOf(CatalogSection.Movies, CatalogSection.Series, null, CatalogSection.LiveTv)
                            .forEach { section ->
                                if (section == null) {
                                    personRow()
                                    // Returning from this forEach lambda acts as a continue, so
                                    // the null slot never reaches the section filtering below.
                                    return@forEach
                                }
                                // Each section keeps its hits in their original order, and the
                                // server filter then narrows them the same way as the person row.
                                val sectionItems = filter(state.hits
                                    .filter { it.section == section }
                                    .map { it.item })
                                // Sections with no surviving titles add no list item at all, so no
                                // empty row or label is drawn.
                                if (sectionItems.isNotEmpty()) {
                                    // Keys built from the section name keep each row's identity,
                                    // and its scroll position, stable when other rows come and go.
                                    item(key = "search-${section.name}") {
                                        // Live TV keeps its own order.
                                        val rowItems = if (section != CatalogSection.LiveTv) {
                                            sortOrder.applyTo(sectionItems)
                                        } else {
                                            sectionItems
                                        }
                                        // As with the person row, the queue is opened over the
                                        // row's own displayed list, so moving to the next item
                                        // follows what the user saw.
                                        PosterRow(
                                            title = stringResource(section.label),
                                            items = rowItems,
                                            onItemClick = { item ->
                                                PlaybackQueue.open(rowItems, item)
                                                onSelect(item)
                                            },
                                        )
                                    }
                                }
                            }
                    }
                }
            }
        }
    }
}

/**
 * The before-search board: a heading over a row of focusable genre chips, plus a
 * short note when movie genres are unavailable.
 */
@Composable
private fun GenreBoard(
    modifier: Modifier = Modifier,
    onPick: (Genre) -> Unit,
) {
    val listState = rememberLazyListState()
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = 18.dp,
            bottom = 28.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "genre-board-heading") {
            Text(
                text = stringResource(R.string.by_genre),
                color = MoodColors.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
            )
        }

        // All chips sit in one LazyRow inside a single list item, so the board is one horizontal
        // scroller rather than a wrapping grid.
        item(key = "genre-row") {
            val rowState = rememberLazyListState()
            LazyRow(
                state = rowState,
                contentPadding = PaddingValues(
                    horizontal = contentHorizontalPadding,
                    vertical = 0.dp,
                ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Chips follow the order of Genre.entries and are keyed by the enum name, which is
                // unique per entry.
                items(Genre.entries.toList(), key = { it.name }) { genre ->
                    GenreChip(genre = genre, onClick = { onPick(genre) })
                }
            }
        }

        // The note appears only when GenreDirectory.moviesAvailable is false.
        if (!GenreDirectory.moviesAvailable) item(key = "genre-note") {
            Text(
                text = stringResource(R.string.genre_series_only),
                style = MaterialTheme.typography.labelMedium,
                color = MoodColors.textTertiary,
            )
        }
    }
}

/**
 * One genre chip as a TV focus target: the bold English label over a smaller Arabic
 * label. Focus lifts the chip to the elevated tone, grows it slightly and draws a
 * focus-coloured frame.
 */
@Composable
private fun GenreChip(genre: Genre, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = MoodColors.surface,
            contentColor = MoodColors.textPrimary,
            focusedContainerColor = MoodColors.surfaceElevated,
            focusedContentColor = MoodColors.textPrimary,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(1.dp, MoodColors.outline), shape = RoundedCornerShape(8.dp)),
            focusedBorder = Border(BorderStroke(2.dp, MoodColors.focus), shape = RoundedCornerShape(8.dp)),
        ),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Color.Unspecified lets the Surface's content colour apply to the main label, while
            // the Arabic label keeps a fixed secondary colour whether or not the chip has focus.
            Text(
                text = genre.label,
                color = Color.Unspecified,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = genre.arabicLabel,
                color = MoodColors.textSecondary,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 12.sp,
                    letterSpacing = 0.sp,
                    lineHeight = 16.sp,
                ),
            )
        }
    }
}

/** The playlist's id prefix (`playlist@id`); an empty id when the shape is off. */
private fun serverOf(item: MediaItem): String = item.id.substringBefore('@', "")

/**
 * The server-choice row: every server among the results as a TV-focus pill, the
 * picked one gold. Labelled by each playlist's own name, falling back to a plain
 * "Server" only where a result carries an unknown id.
 */
@Composable
private fun ServerChips(
    servers: List<String>,
    picked: String,
    onPick: (String) -> Unit,
) {
    // The fallback text is used for any id PlaylistStore.byId cannot resolve, including the empty
    // id of a title whose id has no '@'.
    val fallback = stringResource(R.string.server)
    Pills(
        options = servers,
        picked = picked,
        label = { id ->
            PlaylistStore.byId(id)?.name ?: fallback
        },
        onPick = onPick,
    )
}

/**
 * A row of pills for [options]. Focus entering the row lands on the picked pill,
 * and moving focus onto another pill picks it.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun <T> Pills(
    options: List<T>,
    picked: T,
    label: @Composable (T) -> String,
    onPick: (T) -> Unit,
) {
    // The requester is attached only to the selected pill, and the row's enter property returns
    // it, so D-pad focus entering the row goes straight to the current pick instead of the nearest
    // pill.
    val anchor = remember { FocusRequester() }
    Row(
        modifier = Modifier.focusProperties { enter = { anchor } }.focusGroup(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A pill counts as selected when its option equals picked, so the options are compared by
        // equality, not identity.
        options.forEach { option ->
            val selected = option == picked
            // Focus landing on an unselected pill calls onPick at once, so moving across the row
            // with the D-pad changes the pick without a click; focus on the already selected pill
            // does not call it again.
            Pill(
                text = label(option),
                selected = selected,
                onClick = { onPick(option) },
                modifier = Modifier
                    .then(if (selected) Modifier.focusRequester(anchor) else Modifier)
                    .onFocusChanged { if (it.isFocused && !selected) onPick(option) },
            )
        }
    }
}

/**
 * One rounded toggle pill, gold when [selected] and dark when not, brightening
 * with focus.
 */
@Composable
private fun Pill(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    small: Boolean = false,
) {
    // A corner size of 50 means fifty percent, which gives the pill fully rounded ends whatever
    // its height.
    val shape = RoundedCornerShape(50)
    // The pill keeps its normal size when unfocused and grows by six percent with focus; the
    // focused ring is bright gold for both picked and unpicked pills.
    Surface(
        onClick = onClick,
        modifier = modifier,
        // Unfocused dark (surface tone, outlined), focused lit (elevated tone and
        // bright ring), picked gold.
        shape = ClickableSurfaceDefaults.shape(shape),
        scale = ClickableSurfaceDefaults.scale(1.0f, 1.06f),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) MoodColors.gold else MoodColors.surface,
            contentColor = if (selected) MoodColors.background else MoodColors.textPrimary,
            focusedContainerColor =
                if (selected) MoodColors.goldBright else MoodColors.surfaceElevated,
            focusedContentColor =
                if (selected) MoodColors.background else MoodColors.textPrimary,
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(1.dp, MoodColors.outline), shape = shape),
            focusedBorder = Border(BorderStroke(2.dp, MoodColors.goldBright), shape = shape),
        ),
    ) {
        // The small variant, used for the language pills, gets tighter padding and a smaller label
        // style than the section and server pills.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = if (small) 12.dp else 16.dp, vertical = if (small) 4.dp else 7.dp),
            // Unspecified so the Surface's content colour applies, which differs
            // between a gold and a dark pill.
            color = Color.Unspecified,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = if (small) MaterialTheme.typography.labelMedium
            else MaterialTheme.typography.labelLarge,
        )
    }
}

/** The title's language: Arabic when [GenreDirectory.isArabic] says so, foreign otherwise. */
private fun languageOf(item: MediaItem): TitleLanguage =
    if (GenreDirectory.isArabic(item)) TitleLanguage.Arabic else TitleLanguage.Foreign

/**
 * The landing grid of a genre pick: the collected titles for one genre, six a row,
 * behind a movies/series choice, a server choice when the titles come from more
 * than one playlist, and language pills that drop down under the picked section
 * pill.
 */
@Composable
private fun GenreGrid(
    genre: Genre,
    results: List<SearchHit>,
    order: SortOrder,
    modifier: Modifier,
    onSelect: (MediaItem) -> Unit,
) {
    // The column count is fixed at six, regardless of screen width.
    val columns = 6
    val sections = listOf(CatalogSection.Movies, CatalogSection.Series)
    // Whenever the results change, the section goes back to Movies if any hit is a movie and to
    // Series otherwise; a genre with only series hits opens on Series.
    var section by remember(results) {
        mutableStateOf(
            if (results.any { it.section == CatalogSection.Movies }) CatalogSection.Movies
            else CatalogSection.Series,
        )
    }
    // null shows both languages.
    var language by remember(section) { mutableStateOf<TitleLanguage?>(null) }
    // The servers come only from this genre's hits, and the pick below resets to the first of them
    // whenever that list changes.
    val servers = remember(results) { results.map { serverOf(it.item) }.distinct() }
    var picked by remember(servers) { mutableStateOf(servers.firstOrNull() ?: "") }
    // Whether the language pills are shown under the section pills.
    var languagesShown by remember { mutableStateOf(false) }
    // The grid list is rebuilt only when one of these keys changes; servers needs no key because
    // it follows from results. For example, with Movies picked, two servers and Arabic chosen,
    // only movie hits from the picked server that GenreDirectory.isArabic accepts remain, then
    // they are sorted.
    val visible = remember(results, section, language, picked, order) {
        order.applyTo(
            results
                .filter { h -> h.section == section }
                .map { h -> h.item }
                .filter { item -> servers.size < 2 || serverOf(item) == picked }
                .filter { item -> language == null || languageOf(item) == language },
        )
    }
    val gridState = rememberLazyGridState()
    LazyVerticalGrid(
        state = gridState,
        columns = GridCells.Fixed(columns),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = contentHorizontalPadding,
            top = 18.dp,
            end = contentHorizontalPadding,
            bottom = 28.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header spans maxLineSpan, so it takes a full row of all six columns instead of one
        // cell.
        item(key = "genre-heading", span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = genre.displayLabel,
                    color = MoodColors.textPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Server chips appear only with two or more servers, matching the server filter in
                // visible.
                if (servers.size > 1) ServerChips(servers, picked) { picked = it }
                // Horizontal position of each section pill, so the language pills
                // line up under the picked one.
                var pillOffsets by remember { mutableStateOf(emptyMap<CatalogSection, Int>()) }
                // The section pills and the language pills are stacked in this column, so the
                // offset below only moves the language row sideways.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Clicking a different section switches it and opens the language pills,
                        // while clicking the picked section only toggles them; for example, closed
                        // and Movies picked, Movies opens them, Movies again closes them, and
                        // Series opens them whatever their state. Switching section also clears
                        // the language through remember(section).
                        sections.forEach { s ->
                            Pill(
                                text = stringResource(s.label),
                                selected = s == section,
                                onClick = {
                                    languagesShown = s != section || !languagesShown
                                    section = s
                                },
                                modifier = Modifier.onGloballyPositioned { at ->
                                    pillOffsets = pillOffsets + (s to at.positionInParent().x.roundToInt())
                                },
                            )
                        }
                    }
                    // The offset is read during layout from the recorded pill positions, so the
                    // language row slides under the picked section pill; until a position is
                    // recorded it sits at x 0.
                    AnimatedVisibility(
                        visible = languagesShown,
                        modifier = Modifier.offset { IntOffset(pillOffsets[section] ?: 0, 0) },
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Clicking the chosen language again sets it back to null, which shows
                            // titles in both languages.
                            TitleLanguage.entries.forEach { lang ->
                                Pill(
                                    text = stringResource(lang.label),
                                    selected = language == lang,
                                    onClick = { language = if (language == lang) null else lang },
                                    small = true,
                                )
                            }
                        }
                    }
                }
            }
        }
        // When the filters leave nothing, a full-width message replaces the cards but the header
        // stays, so the user can still change section, server or language.
        if (visible.isEmpty()) item(key = "genre-empty", span = { GridItemSpan(maxLineSpan) }) {
            Text(
                text = stringResource(R.string.nothing_in_genre, genre.displayLabel),
                style = MaterialTheme.typography.bodyLarge,
                color = MoodColors.textSecondary,
                modifier = Modifier.padding(top = 24.dp),
            )
        }
        // Cards are keyed by item id, so a card keeps its state when sorting or filtering moves it
        // to another cell.
        itemsIndexed(visible, key = { _, item -> item.id }) { _, item ->
            VerticalPosterCard(
                item = item,
                onClick = { onSelect(item) },
            )
        }
    }
}

/**
 * Start padding lines the heading up with the rows that use contentHorizontalPadding.
 */
@Composable
private fun Heading(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.headlineSmall,
        color = MoodColors.textPrimary,
        modifier = Modifier.padding(bottom = 2.dp, start = contentHorizontalPadding),
    )
}

@Preview
@Composable
private fun SearchResultsPreview() {
    MoodTvTheme {
        // The id has no '@', so its server is the empty string and the preview shows no server
        // chips.
        val sample = MediaItem(
            id = "1",
            title = "The Lighthouse",
            subtitle = "Thrillers",
            kind = MediaKind.Movie,
            streamUrl = "https://media.example/lighthouse",
        )
        // A plain hit plus a matched person with one credit.
        val hits = listOf(SearchHit(sample, CatalogSection.Movies))
        // The single hit and the single person credit are the same item, so the preview shows a
        // Movies row and a person row but no chips, since only one server exists.
        SearchResults(
            state = SearchUiState.Results(
                hits = hits,
                person = CastMember(name = "Anya Reed", role = "Bella", id = 1, photoUrl = null),
                personTitles = listOf(sample),
            ),
            query = "lighthouse",
            onSelect = {},
        )
    }
}

@Preview
@Composable
private fun SearchEmptyPreview() {
    MoodTvTheme {
        // A result with no hits, no genre and no person titles exercises the message pane with the
        // query in its title.
        SearchResults(
            state = SearchUiState.Results(hits = emptyList()),
            query = "zzz",
            onSelect = {},
        )
    }
}

/**
 * Each composable lambda is stored once in this object, so callers reuse the same instance instead
 * of creating a new one on every recomposition.
 */
internal object ComposableSingletonsSearchScreen {
  /**
   * Heading pads this label by contentHorizontalPadding, so it lines up with the result rows.
   */
  internal val browseByGenreHeading: @Composable LazyItemScope.() -> Unit = @Composable {
      Heading(stringResource(R.string.browse_by_genre))
  }

  /**
   * The note is padded on both sides so long text wraps inside the content margins.
   */
  internal val genreNote: @Composable LazyItemScope.() -> Unit = @Composable {
      Text(
          text = stringResource(R.string.genre_note),
          modifier = Modifier.padding(start = contentHorizontalPadding, top = 6.dp, end = contentHorizontalPadding),
          color = MoodColors.textTertiary,
          style = MaterialTheme.typography.bodySmall,
      )
  }

  /**
   * The preview feeds the hits returned by SampleCatalogs.searchAll("s") into a Results state,
   * with the same "s" as the query.
   */
  internal val resultsPreview: @Composable () -> Unit = @Composable {
      SearchResults(
          state = SearchUiState.Results(SampleCatalogs.searchAll("s")),
          query = "s",
      )
  }

  /**
   * With no hits, no genre and no person, this shows the same empty-result path as
   * SearchEmptyPreview.
   */
  internal val emptyPreview: @Composable () -> Unit = @Composable {
      SearchResults(
          state = SearchUiState.Results(emptyList()),
          query = "zzzz",
      )
  }
}

/**
 * It turns a list index into the content type of the genre at that index; an index outside the
 * list throws from the list lookup.
 */
class GenreBoardContentType(
  private val contentType: (Genre) -> Any?,
  private val items: List<Genre>,
) : (Int) -> Any? {
  override fun invoke(index: Int) =
      contentType(items[index])
}

/**
 * Default content type for the genre board items: every item maps to `null`.
 */
public object GenreBoardDefaultContentType : (Any?) -> Any? {
  /**
   * Every item gets the same null content type, so all items are treated as one type.
   */
  override fun invoke(item: Any?): Nothing? = null
}

/**
 * It draws the chip for the genre at the given index, and the click lambda is remembered against
 * onPick and the genre, so the same instance is reused until either of them changes.
 */
class GenreBoardItemContent(
  private val items: List<Genre>,
  private val onPick: (Genre) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val genre = items[index]
    GenreChip(genre = genre, onClick = remember(onPick, genre) { { onPick(genre) } })
  }
}

/**
 * The key lambda is applied to the genre found at the index, so keys follow the genres rather than
 * their positions.
 */
class GenreBoardItemKey(private val key: (Genre) -> Any, private val items: List<Genre>) :
    (Int) -> Any? {
  override fun invoke(index: Int) = key(items[index])
}

class GenreGridContentType(
  private val items: List<MediaItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Bounds-checks the index; every item shares the default content type.
    items[index]
    return null
  }
}

/**
 * It draws one grid card and sets how focus may leave it: cards in the first column can exit left
 * through exitLeftToNav, and cards in the last row cannot move down.
 */
class GenreGridItemContent(
  private val items: List<MediaItem>,
  private val itemsInlined: List<MediaItem>,
  private val columns: Int,
  private val onSelect: (MediaItem) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val item = items[index]
    // Integer division gives the row of the last item, so 13 items in 6 columns give lastRow 2.
    // Index 12 then has 12 % 6 == 0, so it can exit left, and 12 / 6 == 2, so down is cancelled.
    val lastRow = (itemsInlined.size - 1) / columns
    PosterCard(item = item, onClick = remember(itemsInlined, item, onSelect) {
        { PlaybackQueue.open(itemsInlined, item)
          onSelect(item) } }, modifier = (if (index % columns == 0) Modifier.exitLeftToNav() else Modifier).focusProperties { if (index / columns == lastRow) down = FocusRequester.Cancel })
  }
}

/**
 * Both the index and the item at that index are passed to the key lambda, so a key can use either
 * one.
 */
class GenreGridItemKey(
  private val key: (Int, MediaItem) -> Any,
  private val items: List<MediaItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = key(index, items[index])
}

/**
 * It looks up the item at the index and then calls the span lambda with the grid's span scope as
 * receiver, so that lambda can read maxLineSpan.
 */
class GenreGridItemSpan(
  private val span: LazyGridItemSpanScope.(Int, MediaItem) -> GridItemSpan,
  private val items: List<MediaItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(
    scope: LazyGridItemSpanScope,
    index: Int,
  ): GridItemSpan {
    val item = items[index]
    return span.invoke(scope, index, item)
  }
}
