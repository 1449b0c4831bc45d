package com.example.myapplication1.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.HeroItem
import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.ui.components.CategoryNav
import com.example.myapplication1.ui.components.LocalFocusRestore
import com.example.myapplication1.ui.components.LocalLeftNavFocusRequester
import com.example.myapplication1.ui.components.SideNavHandoff
import com.example.myapplication1.ui.components.SortOrder
import com.example.myapplication1.ui.components.took
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.runtime.key
import com.example.myapplication1.ui.components.LoadingRails
import com.example.myapplication1.ui.components.MessagePane
import kotlin.collections.emptyList
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.example.myapplication1.ui.components.LocalSortFocusRequester
import com.example.myapplication1.ui.components.TakeInitialFocus
import com.example.myapplication1.ui.components.rememberHeroFocusPin
import androidx.compose.ui.layout.layout
import com.example.myapplication1.data.DownloadCenter
import com.example.myapplication1.data.DownloadRequest
import com.example.myapplication1.data.DownloadState
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.MyListStore
import com.example.myapplication1.data.tmdb.Suggestions
import com.example.myapplication1.ui.components.HeroCarousel
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.tooling.preview.Preview
import com.example.myapplication1.data.Catalog
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.components.PosterRow
import com.example.myapplication1.ui.theme.MoodTvTheme
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.data.PlaybackQueue
import com.example.myapplication1.ui.components.paceHeldDpad
import com.example.myapplication1.ui.theme.MoodColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import com.example.myapplication1.data.SampleCatalogs

private const val GridColumns = 4

private const val ImmersiveGridColumns = 6

/** Suffix of the synthetic per-source "All" category ids. */
const val ALL_ID = "all"

/** Synthetic "Favourites" category. */
const val FAVOURITES_ID = "favourites"

/** Synthetic "History" category for Movies and Series. */
const val HISTORY_ID = "history"

@Composable
fun CatalogRoute(
    section: CatalogSection,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = true,
    sortOrder: SortOrder = SortOrder.Default,
    handoff: SideNavHandoff? = null,
    expanded: Boolean = false,
    onExpandedChange: (Boolean) -> Unit = {},
    onReachTop: () -> Unit = {},
    onSelect: (MediaItem) -> Unit = {},
    onSelectHero: (HeroItem) -> Unit = {},
) {
    // Keyed by section so each section keeps its own view model in the same owner.
    val viewModel: CatalogViewModel = viewModel(
        key = section.name,
        factory = viewModelFactory { initializer { CatalogViewModel(section) } },
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val catalog = (uiState as? CatalogUiState.Ready)?.catalog

    // Orders the catalog off the main thread; an ordering that already matches the
    // current source and sort is kept as is.
    val ordered by produceState(initialValue = viewModel.ordered, catalog, sortOrder) {
        val source = catalog ?: return@produceState
        // Identity checks, not equality: the same catalog instance under the same sort reuses the
        // cached ordering instead of sorting again.
        if (value?.source === source && value?.sort === sortOrder) return@produceState
        val result = withContext(Dispatchers.Default) { orderCatalog(source, sortOrder) }
        // Cached on the view model so the ordering outlives this composition; produceState starts
        // from it on return and skips the re-sort.
        viewModel.ordered = result
        value = result
    }
    // Only an ordering of the current source is shown; until it is ready the screen
    // reports Loading.
    val stateForRender = remember(uiState, ordered) {
        val ui = uiState
        val current = ordered
        if (ui is CatalogUiState.Ready) {
            // An ordering left over from an earlier catalog instance fails this check, so stale
            // content is never rendered over a newer catalog.
            if (current != null && current.source === ui.catalog) {
                ui.copy(catalog = current.catalog)
            } else {
                CatalogUiState.Loading
            }
        } else {
            ui
        }
    }
    val ready = stateForRender as? CatalogUiState.Ready
    val rawCategories = ready?.catalog?.categories ?: emptyList()
    val selectedId = ready?.selectedCategoryId

    // Group by source: categories are grouped by the id part before '@'. With two or
    // more sources every group gets a leading "<source>@all" category holding all of
    // its items; a single source passes through untouched.
    val allLabel = stringResource(section.allLabel)
    val categories = remember(rawCategories, allLabel) {
        val grouped = LinkedHashMap<String, MutableList<CatalogCategory>>()
        for (category in rawCategories) {
            // Ids without '@' all fall into the "" group. Example: "a@news", "a@sport", "b@films"
            // give a@all, a@news, a@sport, b@all, b@films.
            val source = category.id.substringBefore('@', "")
            grouped.getOrPut(source) { ArrayList() }.add(category)
        }
        // Zero or one group returns the raw list itself, so remember keeps the same instance and
        // no "All" entry is added.
        if (grouped.size < 2) {
            rawCategories
        } else {
            buildList {
                for ((source, groups) in grouped) {
                    val all = ArrayList<MediaItem>()
                    for (group in groups) {
                        all.addAll(group.items)
                    }
                    add(CatalogCategory(id = "$source@$ALL_ID", title = allLabel, items = all))
                    addAll(groups)
                }
            }
        }
    }

    // Live TV pins the favourites shelf; Movies and Series pin their history.
    val favourites by LibraryStore.favourites.collectAsStateWithLifecycle()
    val history by LibraryStore.history.collectAsStateWithLifecycle()
    val shelves = when (section) {
        CatalogSection.LiveTv -> listOf(
            CatalogCategory(
                id = FAVOURITES_ID,
                title = stringResource(R.string.favourites),
                items = sortOrder.applyTo(favourites),
            ),
        )
        CatalogSection.Movies, CatalogSection.Series -> listOf(
            CatalogCategory(
                id = HISTORY_ID,
                title = stringResource(R.string.history),
                items = sortOrder.applyTo(LibraryStore.historyIn(history, section)),
            ),
        )
    }

    // A pending landing request reopens the Live TV group holding its channel and
    // stamps that channel's id for focus restore. The request is consumed once.
    val focusRestore = LocalFocusRestore.current
    val landing = LandingChannel.request
    LaunchedEffect(section, categories, landing) {
        if (section == CatalogSection.LiveTv && categories.isNotEmpty() && landing != null) {
            // Cleared before the search, so a request whose channel is in no group is dropped
            // rather than retried.
            LandingChannel.request = null
            // Only real groups (no "...@all" categories) that contain the channel's URL;
            // the one named after the request's group wins, else the first match.
            val groups = categories.filter { category ->
                !category.id.endsWith("@$ALL_ID") && category.items.any { it.streamUrl == landing.url }
            }
            val group = groups.firstOrNull { it.title == landing.group } ?: groups.firstOrNull()
            if (group != null) {
                viewModel.selectCategory(group.id)
                // Cannot throw: the group was kept only because it has an item matching this same
                // URL.
                focusRestore?.id = group.items.first { it.streamUrl == landing.url }.id
            }
        }
    }

    // Shelves are searched first, so a shelf id shadows a category with the same id.
    val found = (shelves + categories).firstOrNull { it.id == selectedId }
    val browsable = section != CatalogSection.LiveTv
    // Empty unless the render state is Ready, which already requires the ordering to belong to the
    // current catalog.
    val allItems = ordered?.takeIf { ready != null }?.all ?: emptyList()
    val allCategory = remember(allItems, allLabel) {
        CatalogCategory(
            id = "${section.name}-all",
            title = allLabel,
            items = allItems,
        )
    }
    // Nothing chosen yet outside Live TV → the section's "All" category.
    val selectedCategory = found
        ?: if (browsable && selectedId == null && allItems.isNotEmpty()) allCategory else null

    // Item count of the selected category, shown outside Live TV only.
    val itemCount = selectedCategory?.items?.size?.takeIf { browsable }
    val countLabel = itemCount?.let { count ->
        stringResource(section.count, "%,d".format(Locale.US, count))
    }

    // One grid entry requester per selected category, kept per section.
    val gridHeads = remember(section) { LinkedHashMap<String?, FocusRequester>() }
    // Keyed by the selected id, null included, so returning to a category reuses its requester.
    // The map grows by one entry per distinct category visited.
    val entryFocus = gridHeads.getOrPut(selectedId) { FocusRequester() }
    val contentFocus = remember(section) { FocusRequester() }
    var columnFocused by remember(section) { mutableStateOf(false) }
    // With no selected category the catalog rows decide whether the content pane can take focus.
    val hasContent = ready != null && (selectedCategory?.items ?: ready.catalog.rows).isNotEmpty()
    val hasLanding = ready != null &&
        (ready.catalog.featured.isNotEmpty() || ready.catalog.rows.isNotEmpty())
    // The handoff lambda reads the latest requester without restarting the effect, which is keyed
    // only on handoff.
    val currentEntry by rememberUpdatedState(entryFocus)
    // The side nav hands focus to the current grid entry.
    DisposableEffect(handoff) {
        handoff?.focusEntry = { currentEntry.took() }
        onDispose {
            // Unregistered on dispose or handoff change, so the side nav never focuses a requester
            // from a grid that is gone.
            handoff?.focusEntry = null
        }
    }

    val isVod = section == CatalogSection.Movies || section == CatalogSection.Series
    // Never leave immersive mode on when this route goes away.
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs only when the route leaves composition.
        onDispose { onExpandedChange(false) }
    }

    Row(
        modifier = modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        CategoryNav(
            allLabel,
            shelves,
            categories,
            selectedId,
            viewModel::selectCategory,
            itemFocusRequesters = gridHeads,
            exitLeft = LocalLeftNavFocusRequester.current,
            enterRight = if (hasContent) contentFocus else null,
            onFocusEnter = {
                columnFocused = true
                onExpandedChange(false)
                onReachTop()
            },
            takeFocus = autoFocus && !columnFocused && !hasLanding,
            hidden = expanded,
        )

        // Inside the pane this local resolves to the current grid entry, while CategoryNav
        // received the outer requester.
        CompositionLocalProvider(LocalLeftNavFocusRequester provides entryFocus) {
            CatalogPaneContent(
                section = section,
                uiState = stateForRender,
                ready = ready,
                selectedCategory = selectedCategory,
                allCategory = allCategory,
                countLabel = countLabel,
                favourites = favourites,
                showHero = isVod,
                autoFocus = autoFocus,
                contentFocusRequester = contentFocus,
                contentFocusable = hasContent,
                columnFocused = columnFocused,
                gridColumns = if (expanded) ImmersiveGridColumns else GridColumns,
                onExpandedChange = onExpandedChange,
                onSelect = onSelect,
                onSelectHero = onSelectHero,
                model = viewModel,
            )
        }
    }
}

/**
 * The pane beside the category column: [countLabel] above the catalog content for
 * [selectedCategory]. Focus entering the pane expands it through [onExpandedChange]; it takes
 * focus by itself only while the column has not been focused. With [showHero], the section's
 * [allCategory] page carries the hero and the suggestions. Retrying reloads [model].
 */
@Composable
private fun CatalogPaneContent(
    section: CatalogSection,
    uiState: CatalogUiState,
    ready: CatalogUiState.Ready?,
    selectedCategory: CatalogCategory?,
    allCategory: CatalogCategory,
    countLabel: String?,
    favourites: List<MediaItem>,
    showHero: Boolean,
    autoFocus: Boolean,
    contentFocusRequester: FocusRequester,
    contentFocusable: Boolean,
    columnFocused: Boolean,
    gridColumns: Int,
    onExpandedChange: (Boolean) -> Unit,
    onSelect: (MediaItem) -> Unit,
    onSelectHero: (HeroItem) -> Unit,
    model: CatalogViewModel,
) {
    catalogRouteContent(
        onHasFocus = onExpandedChange,
        requestFocus = contentFocusable,
        focusRequester = contentFocusRequester,
        ready = ready,
        category = selectedCategory,
        section = section,
        onItemSelected = onSelect,
        state = uiState,
        enabled = autoFocus && !columnFocused,
        onSelectHero = onSelectHero,
        focusValue = true,
        overlayOpen = remember { mutableStateOf(false) },
        label = countLabel,
        model = model,
        selectedCategory = allCategory.takeIf { showHero },
        columns = gridColumns,
        myListState = rememberUpdatedState(favourites),
    )
}

/**
 * UI for [CatalogUiState]: shimmer rails while loading, a retry pane when the catalog failed,
 * a pane when it loaded but came back empty, or the poster rails.
 *
 * When [selectedCategory] is set, the rails give way to that category's grid. With [headed] the
 * grid also gets the catalog's featured items and the section's suggestions.
 *
 * [onSelectHero] is forwarded to the rails and to the grid.
 */
@Composable
fun CatalogContent(
    state: CatalogUiState,
    section: CatalogSection,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = true,
    onRetry: () -> Unit = {},
    onSelect: (MediaItem) -> Unit = {},
    onSelectHero: (HeroItem) -> Unit = {},
    contentEntry: FocusRequester? = null,
    selectedCategory: CatalogCategory? = null,
    onToggleFavourite: ((MediaItem) -> Unit)? = null,
    isFavourite: (MediaItem) -> Boolean = { false },
    columns: Int = GridColumns,
    headed: Boolean = false,
) {
    // Inside Ready, a picked category is checked before the empty-rows case, so its grid or empty
    // pane shows even when the catalog itself has no rows.
    when (state) {
        CatalogUiState.Loading -> LoadingRails(modifier, autoFocus)
        // Nothing loaded for the section: the same pane as a catalog without rows.
        CatalogUiState.Empty ->
            CatalogContent(CatalogUiState.Ready(Catalog(emptyList(), emptyList())), section, modifier, autoFocus, onRetry)
        is CatalogUiState.Failed -> MessagePane(
            icon = Icons.Outlined.CloudOff,
            title = stringResource(
                R.string.catalog_failed_title,
                stringResource(section.word),
            ),
            body = state.message,
            modifier = modifier,
            action = stringResource(R.string.action_try_again),
            actionIcon = Icons.Outlined.Refresh,
            onAction = onRetry,
            autoFocus = autoFocus,
        )
        is CatalogUiState.Ready -> when {
            // An empty picked category: favourites and watch history each have their own words.
            selectedCategory != null && selectedCategory.items.isEmpty() -> {
                // Only the id "favourites" gets the star wording; any other empty category shows
                // the watch-history icon and text.
                val favourites = selectedCategory.id == FAVOURITES_ID
                // This pane has no action and never takes focus, whatever autoFocus says.
                MessagePane(
                    icon = if (favourites) Icons.Outlined.StarBorder else Icons.Outlined.History,
                    title = stringResource(
                        if (favourites) R.string.no_favourites else R.string.nothing_watched,
                    ),
                    body = stringResource(
                        if (favourites) R.string.no_favourites_body else R.string.nothing_watched_body,
                    ),
                    modifier = modifier,
                    autoFocus = false,
                )
            }
            // A picked category shows its own grid; headed pages also carry the featured items
            // and the section's suggestions.
            selectedCategory != null -> key(selectedCategory.id) {
                // Keying on the category id makes switching categories start a fresh grid rather
                // than reuse the previous one's remembered state. Featured items and suggestions
                // are passed only for headed pages, and the grid takes initial focus only on a
                // headed page with autoFocus set.
                CategoryGrid(
                    items = selectedCategory.items,
                    modifier = modifier,
                    firstItemFocusRequester = contentEntry,
                    onSelect = onSelect,
                    onToggleFavourite = onToggleFavourite,
                    isFavourite = isFavourite,
                    columns = columns,
                    featured = if (headed) state.catalog.featured else emptyList(),
                    title = selectedCategory.title,
                    suggested = if (headed) rememberSuggestions(section) else emptyList(),
                    onSelectHero = onSelectHero,
                    autoFocus = headed && autoFocus,
                )
            }
            // Loaded, but without any rows: say so instead of leaving an empty screen.
            state.catalog.rows.isEmpty() -> MessagePane(
                icon = Icons.Outlined.Inbox,
                title = stringResource(R.string.catalog_empty_title, stringResource(section.word)),
                body = stringResource(R.string.catalog_empty_body, stringResource(section.word)),
                modifier = modifier,
                action = stringResource(R.string.action_refresh),
                actionIcon = Icons.Outlined.Refresh,
                onAction = onRetry,
                autoFocus = autoFocus,
            )
            else -> CatalogRails(
                catalog = state.catalog,
                modifier = modifier,
                autoFocus = autoFocus,
                onSelect = onSelect,
                onSelectHero = onSelectHero,
                section = section,
                contentEntry = contentEntry,
                onToggleFavourite = onToggleFavourite,
                isFavourite = isFavourite,
            )
        }
    }
}

@Composable
private fun CategoryGrid(
    items: List<MediaItem>,
    modifier: Modifier = Modifier,
    firstItemFocusRequester: FocusRequester? = null,
    onSelect: (MediaItem) -> Unit = {},
    onToggleFavourite: ((MediaItem) -> Unit)? = null,
    isFavourite: (MediaItem) -> Boolean = { false },
    columns: Int = GridColumns,
    featured: List<HeroItem> = emptyList(),
    title: String = "",
    suggested: List<MediaItem> = emptyList(),
    onSelectHero: (HeroItem) -> Unit = {},
    autoFocus: Boolean = false,
) {
    // Without a hero or suggestions row, the posters carry the sort pill's anchor
    // so Up from the first row still reaches it.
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
            start = contentHorizontalPadding, top = 14.dp,
            end = contentHorizontalPadding, bottom = 28.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Hero, suggestions and section header span the whole grid.
        if (featured.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                FeaturedHero(featured, firstItemRequester, onSelectHero, heroPin)
            }
        }
        if (suggested.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                categoryGridSuggested(
                    focusRequester = firstItemRequester,
                    items = suggested,
                    onItemLongClick = onToggleFavourite,
                    onItemClick = onSelect,
                    isFavourite = isFavourite,
                    takesFocus = suggestionsOnTop,
                )
            }
        }
        // This condition must match the title entry counted for the restore offset, or restored
        // scrolls land one position off.
        if (headed && title.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                TitlesHeading(title)
            }
        }
        // Ids are the lazy keys, so they must be unique within items.
        itemsIndexed(items, key = { _, it -> it.id }) { index, item ->
            CategoryGridItem(
                index,
                item,
                items,
                columns,
                onToggleFavourite,
                isFavourite,
                // Only the first row sends Up to the sort pill; Default keeps the normal move.
                sortAbove = posterSortAnchor ?: FocusRequester.Default,
                titlesTakeFocus = true,
                // When the posters are the top row, the first poster takes the requester,
                // which may be the local fallback.
                firstItemFocusRequester = if (gridOnTop) firstItemRequester else firstItemFocusRequester,
                onSelect = onSelect,
            )
        }
    }
    // A plain poster grid skips this call, so it takes no initial focus here.
    if (headed) {
        TakeInitialFocus(firstItemRequester, gridState, autoFocus)
    }
}

/**
 * Widens the composable by [by] on each side and shifts it left by the same amount,
 * so it reaches past the parent's horizontal padding while reporting the parent's
 * max width as its own.
 */
private fun Modifier.bleed(by: androidx.compose.ui.unit.Dp): Modifier = layout { measurable, constraints ->
    val bleedPx = by.roundToPx()
    // Both bounds grow by two bleeds so the child fills the wider span. For example, 16.dp at
    // density 2 gives 32 px a side, so a 1000 px max becomes 1064 px.
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = constraints.minWidth + bleedPx * 2,
            maxWidth = constraints.maxWidth + bleedPx * 2,
        )
    )
    // Reporting the parent's max width rather than the child's keeps the extra width from pushing
    // siblings or the parent.
    layout(constraints.maxWidth, placeable.height) {
        // The negative x shift centres the wider child over the reported box, so it overhangs by
        // bleedPx on each side.
        placeable.place(-bleedPx, 0)
    }
}

/**
 * Loads the personalised row for [section] from the watch history and the
 * engagement set, reloading when either changes. Empty until loaded or when
 * loading fails.
 */
@Composable
private fun rememberSuggestions(section: CatalogSection): List<MediaItem> {
    val history by LibraryStore.history.collectAsStateWithLifecycle()
    val engaged by LibraryStore.engaged.collectAsStateWithLifecycle()
    // Reset when the section changes.
    val picks = remember(section) { mutableStateOf<List<MediaItem>>(emptyList()) }
    // A new history or engagement value restarts this effect and cancels any load still running.
    LaunchedEffect(section, history, engaged) {
        // Any failure falls back to an empty row.
        picks.value = runCatching { Suggestions.forSection(section, history, engaged) }.getOrDefault(emptyList())
    }
    // While a reload for the same section runs, the previous picks stay visible. Only a section
    // change clears them.
    return picks.value
}

@Composable
private fun FeaturedHero(
    featured: List<HeroItem>,
    playFocusRequester: FocusRequester,
    onSelectHero: (HeroItem) -> Unit,
    onFocusWithinChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Download state and My List membership for the hero's buttons.
    val downloadStates by DownloadCenter.shared.states.collectAsStateWithLifecycle()
    // Membership is matched by item id.
    val myList by MyListStore.shared.entries.collectAsStateWithLifecycle()
    HeroCarousel(
        items = featured,
        playFocusRequester = playFocusRequester,
        downloadStateOf = { h -> downloadStates[h.id] ?: DownloadState.Idle },
        isInMyList = { h -> myList.any { it.item.id == h.id } },
        onPlay = onSelectHero,
        onAddToList = { h -> MyListStore.shared.toggle(h.asMediaItem(), h.section) },
        onDownload = { h ->
            h.streamUrl?.let { url ->
                // Only movies are downloaded directly.
                val direct = if (h.kind == MediaKind.Movie) url else null
                // Heroes without a stream URL, and kinds other than movie, ignore the download
                // press.
                if (direct != null) {
                    DownloadCenter.shared.toggle(
                        DownloadRequest(
                            id = h.id,
                            title = h.title,
                            subtitle = h.subtitle,
                            url = direct,
                            posterUrl = h.backdropUrl,
                            group = h.group,
                        )
                    )
                }
            }
        },
        onFocusWithinChanged = onFocusWithinChanged,
        modifier = modifier,
    )
}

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
                    onItemClick = onSelect,
                    // No hero above => entry lands on the first suggestion card.
                    firstItemFocusRequester = entry.takeIf { featured.isEmpty() },
                    onItemLongClick = onToggleFavourite,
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
                onItemClick = onSelect,
                // With neither a hero nor suggestions above, the first rail
                // takes the entry requester.
                firstItemFocusRequester = entry.takeIf { index == 0 && featured.isEmpty() && suggestions.isEmpty() },
                onItemLongClick = onToggleFavourite,
                isFavourite = isFavourite,
            )
        }
    }
    // Initial focus is skipped when there is neither a hero nor a rail, even if suggestions are
    // shown; autoFocus = false always skips it.
    TakeInitialFocus(
        focusRequester = entry,
        listState = listState,
        enabled = autoFocus && (featured.isNotEmpty() || catalog.rows.isNotEmpty()),
    )
}

/**
 * Both previews render the sample catalogs, one through the movies section and one through the
 * series section.
 */
@Preview
@Composable
private fun MoviesLoadedPreview() {
    MoodTvTheme {
        CatalogContent(CatalogUiState.Ready(SampleCatalogs.movies), CatalogSection.Movies, Modifier.fillMaxSize())
    }
}

@Preview
@Composable
private fun SeriesLoadedPreview() {
    MoodTvTheme {
        CatalogContent(CatalogUiState.Ready(SampleCatalogs.series), CatalogSection.Series, Modifier.fillMaxSize())
    }
}

/**
 * Each preview hands CatalogContent one fixed CatalogUiState with the Movies section, so each
 * state can be viewed on its own.
 */
@Preview
@Composable
private fun LoadingPreview() {
    MoodTvTheme { CatalogContent(state = CatalogUiState.Loading, section = CatalogSection.Movies) }
}

@Preview
@Composable
private fun FailedPreview() {
    MoodTvTheme { CatalogContent(state = CatalogUiState.Failed("Couldn't reach the server"), section = CatalogSection.Movies) }
}

@Preview
@Composable
private fun EmptyPreview() {
    MoodTvTheme { CatalogContent(state = CatalogUiState.Empty, section = CatalogSection.Movies) }
}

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

internal fun selectAndQueue(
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
internal fun sortCatalog(catalog: Catalog, sort: SortOrder): Catalog {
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
    onSelectHero: (HeroItem) -> Unit,
    focusValue: Boolean,
    overlayOpen: MutableState<Boolean>,
    label: String?,
    model: CatalogViewModel,
    selectedCategory: CatalogCategory?,
    columns: Int,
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

        // Favourite toggling is passed only for the LiveTv section and is null elsewhere.
        // The headed check compares by reference, so an equal but distinct category object does
        // not count as selected. remember(model) keeps the retry reference stable until the model
        // changes.
        CatalogContent(
            state = state,
            section = section,
            modifier = Modifier.weight(1f),
            // The content takes no focus by itself while an overlay is open.
            autoFocus = enabled && !overlayOpen.value,
            onRetry = remember(model) { model::load },
            onSelect = { item -> selectAndQueue(onItemSelected, category, ready, item) },
            onSelectHero = onSelectHero,
            contentEntry = if (requestFocus) focusRequester else null,
            selectedCategory = category,
            onToggleFavourite = remember { LibraryStore::toggleFavourite }
                .takeIf { section == CatalogSection.LiveTv },
            isFavourite = { item -> myListState.value.any { it.id == item.id } },
            columns = columns,
            headed = category === selectedCategory,
        )
    }
}

/**
 * Emits the grid in a fixed order: featured hero, suggested row, titles heading, then the items.
 * Each header is optional, so the items may start at grid position 0 to 3.
 */
private fun categoryGridContent(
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
    isFavourite: (MediaItem) -> Boolean,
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
                    isFavourite(it)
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
            index = index,
            item = it,
            items = gridItems,
            columns = columnsCount,
            onSelect = {
                onItemClick(it)
            },
            isFavourite = {
                isFavourite(it)
            },
            sortAbove = lastGridFocusTarget,
            titlesTakeFocus = autoFocusGrid,
            firstItemFocusRequester = initialFocusRequester,
            onToggleFavourite = {
                onItemLongClick(it)
            }
        )
    }
}

@Composable
private fun LazyGridItemScope.categoryGridSuggested(
    focusRequester: FocusRequester,
    items: List<MediaItem>,
    onItemLongClick: ((MediaItem) -> Unit)?,
    onItemClick: (MediaItem) -> Unit,
    isFavourite: (MediaItem) -> Boolean,
    takesFocus: Boolean
) {
    val rowTitle = stringResource(R.string.you_may_also_like)
    PosterRow(
        rowTitle,
        items,
        {
            onItemClick(it)
        },
        Modifier.bleed(contentHorizontalPadding).padding(bottom = 6.dp),
        // The row only gets the shared focus requester when it should receive focus.
        if (takesFocus) focusRequester else null,
        onItemLongClick,
        {
            isFavourite(it)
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

// Preview content for CatalogContent in its different states.
object ComposableSingletonsCatalogScreenKt {
    @JvmField
    val moviesLoadedPreview: @Composable () -> Unit = {
        CatalogContent(state = CatalogUiState.Ready(SampleCatalogs.movies), section = CatalogSection.Movies)
    }

    @JvmField
    val seriesLoadedPreview: @Composable () -> Unit = {
        CatalogContent(state = CatalogUiState.Ready(SampleCatalogs.series), section = CatalogSection.Series)
    }

    @JvmField
    val loadingPreview: @Composable () -> Unit = {
        CatalogContent(state = CatalogUiState.Loading, section = CatalogSection.Series)
    }

    @JvmField
    val failedPreview: @Composable () -> Unit = {
        CatalogContent(
            state = CatalogUiState.Failed("Couldn't reach the server"),
            section = CatalogSection.Series,
        )
    }

    /**
     * A ready catalog with both lists empty, showing the empty-content case rather than loading or
     * failure.
     */
    @JvmField
    val emptyPreview: @Composable () -> Unit = {
        CatalogContent(
            state = CatalogUiState.Ready(Catalog(emptyList(), emptyList())),
            section = CatalogSection.Series,
        )
    }
}
