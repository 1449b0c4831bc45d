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
    sort: SortOrder = SortOrder.Default,
    handoff: SideNavHandoff? = null,
    immersive: Boolean = false,
    onImmersiveChange: (Boolean) -> Unit = {},
    onColumnFocused: () -> Unit = {},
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
    val ordered by produceState(initialValue = viewModel.ordered, catalog, sort) {
        val source = catalog ?: return@produceState
        // Identity checks, not equality: the same catalog instance under the same sort reuses the
        // cached ordering instead of sorting again.
        if (value?.source === source && value?.sort === sort) return@produceState
        val result = withContext(Dispatchers.Default) { orderedCatalogOf(source, sort) }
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
                    add(CatalogCategory(id = "$source@all", title = allLabel, items = all))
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
                items = sort.applyTo(favourites),
            ),
        )
        CatalogSection.Movies, CatalogSection.Series -> listOf(
            CatalogCategory(
                id = HISTORY_ID,
                title = stringResource(R.string.history),
                items = sort.applyTo(LibraryStore.historyIn(history, section)),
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
            // Only real groups (no "...all" categories) that contain the channel's URL;
            // the one named after the request's group wins, else the first match.
            val groups = categories.filter { category ->
                !category.id.endsWith(ALL_ID) && category.items.any { it.streamUrl == landing.url }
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
        handoff?.setFocusEntry { took(currentEntry) }
        onDispose {
            // Unregistered on dispose or handoff change, so the side nav never focuses a requester
            // from a grid that is gone.
            handoff?.setFocusEntry(null)
        }
    }

    val isVod = section == CatalogSection.Movies || section == CatalogSection.Series
    // Never leave immersive mode on when this route goes away.
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs only when the route leaves composition.
        onDispose { onImmersiveChange(false) }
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
            gridFocusRequesters = gridHeads,
            entryFocusRequester = LocalLeftNavFocusRequester.current,
            contentFocusRequester = if (hasContent) contentFocus else null,
            onColumnFocused = {
                columnFocused = true
                onImmersiveChange(false)
                onColumnFocused()
            },
            autoFocus = autoFocus && !columnFocused && !hasLanding,
            immersive = immersive,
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
                immersive = immersive,
                gridColumns = if (immersive) ImmersiveGridColumns else GridColumns,
                onImmersiveChange = onImmersiveChange,
                onSelectCategory = viewModel::selectCategory,
                onSelect = onSelect,
                onSelectHero = onSelectHero,
            )
        }
    }
}
