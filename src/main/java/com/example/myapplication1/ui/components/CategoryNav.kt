package com.example.myapplication1.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SampleCatalogs
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long focus must rest on a row before that row is selected. */
private const val HoverOpenDelayMillis = 220L

/** Width of the open category menu. */
val CategoryNavWidth = 178.dp

/**
 * The category menu: pinned rows first, then an "all" row and the categories, grouped by
 * playlist when more than one playlist contributed categories.
 *
 * Focus resting on a row selects it after [HoverOpenDelayMillis]. Opening a row with a key
 * press also moves focus to [enterRight] once the selection has settled on that row.
 *
 * @param allLabel label of the "all" row, which has no [CatalogCategory].
 * @param itemFocusRequesters requesters attached to rows by category id (null for the "all" row).
 * @param exitLeft where LEFT from a row goes; null keeps the default.
 * @param enterRight where RIGHT from a row goes; null keeps the default.
 * @param onFocusEnter called when focus lands on a row.
 * @param takeFocus moves focus to the selected row once, one frame after composition.
 */
@Composable
fun CategoryNav(
    allLabel: String,
    /** Rows listed above everything else; never grouped. */
    pinned: List<CatalogCategory> = emptyList(),
    categories: List<CatalogCategory>,
    selected: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    itemFocusRequesters: Map<String?, FocusRequester> = emptyMap(),
    exitLeft: FocusRequester? = null,
    enterRight: FocusRequester? = null,
    onFocusEnter: () -> Unit = {},
    takeFocus: Boolean = false,
    /** Collapses the menu to zero width and keeps it from taking focus. */
    hidden: Boolean = false,
) {
    // Categories grouped by the playlist prefix of their id (the part before '@');
    // ids without a prefix are left out of the groups.
    val groups = remember(categories) {
        // For example, "p1@news" and "p1@sport" share the group "p1", while "news" falls under ""
        // and is dropped, as is a prefix of only spaces.
        categories
            .groupBy { it.id.substringBefore('@', "") }
            .toList()
            .filterNot { it.first.isBlank() }
    }
    // A single playlist gives a flat list with the "all" row. With two or more playlists,
    // categories without a prefix are not shown at all.
    val useGroups = groups.size > 1
    // The group the selected category belongs to.
    val selectedGroupId = categories
        .firstOrNull { it.id == selected }
        ?.id
        ?.substringBefore('@', "")
    val groupIds = groups.map { it.first }
    // The row focus rests on, seeded with the selection.
    var hoveredId by remember { mutableStateOf(selected) }
    // Each change of hoveredId cancels the pending delay, so only a row focus rests on for the
    // full 220 ms is selected. On first composition it re-selects the current selection after the
    // delay.
    LaunchedEffect(hoveredId) {
        delay(HoverOpenDelayMillis)
        onSelect(hoveredId)
    }
    // The one open playlist group; it follows the selection's group.
    var expandedGroup by remember(groupIds) { mutableStateOf(selectedGroupId) }
    // This only opens, never closes. A manual collapse lasts until the selection moves to another
    // group.
    LaunchedEffect(selectedGroupId) {
        if (selectedGroupId != null) expandedGroup = selectedGroupId
    }

    val keyboard = LocalInputModeManager.current
    // Set when a row is opened outside touch mode: once the selection matches the hovered
    // row, focus moves on to [enterRight]. Moving focus to another row clears it.
    var pendingEntry by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    /** Selects [id] and, unless in touch mode, arms the move to [enterRight]. */
    fun select(id: String?) {
        onSelect(id)
        // In touch mode an opened row keeps focus.
        if (keyboard.inputMode != InputMode.Touch) pendingEntry = true
    }
    // Restarts whenever the parent's selection changes, so the move waits until the parent has
    // caught up with the opened row. Waiting a frame lets the target compose before it is asked
    // for focus.
    LaunchedEffect(pendingEntry, selected, hoveredId, enterRight) {
        if (!pendingEntry) return@LaunchedEffect
        // Focus moved to another row or the parent has not applied the selection yet, so there is
        // nothing to do.
        if (selected != hoveredId) return@LaunchedEffect
        withFrameNanos { }
        // A failed focus request is ignored. The entry is disarmed either way, so it is tried only
        // once per opening.
        enterRight?.let { runCatching { it.requestFocus() } }
        pendingEntry = false
    }

    // Puts focus on the selected category's row once, a frame after it is composed.
    var placedFocus by remember { mutableStateOf(false) }
    // placedFocus only turns true when requester.took() reports success, so a later change of
    // takeFocus, hidden or selected tries again.
    LaunchedEffect(takeFocus, hidden, selected) {
        if (placedFocus || !takeFocus || hidden) return@LaunchedEffect
        // With no selection this looks up the null key, which belongs to the "all" row. With no
        // requester for the selection, focus is not placed.
        val requester = itemFocusRequesters[selected] ?: return@LaunchedEffect
        withFrameNanos { }
        placedFocus = requester.took()
    }

    // Remembered once so its state survives recomposition; place() is called on every composition
    // so the wrap targets follow expanding and collapsing.
    val edges = remember { ColumnEdges() }

    // Keys of the first and last rows of the whole list. The last row is the last group's
    // last child only while that group is open; otherwise it is the group's header.
    val first: String = when {
        pinned.isNotEmpty() -> rowKey(pinned.first().id)
        !useGroups -> rowKey(null)
        else -> groupKey(groups.first().first)
    }
    val last: String = when {
        !useGroups ->
            if (categories.isEmpty()) rowKey(null)
            else rowKey(categories.last().id)
        // groups.last() is safe here because useGroups means there are at least two groups.
        expandedGroup == groups.last().first && groups.last().second.isNotEmpty() ->
            rowKey(groups.last().second.last().id)
        else -> groupKey(groups.last().first)
    }
    // Runs every composition, so opening or collapsing the last group moves the last edge at once.
    edges.place(first, last)

    val listState = rememberLazyListState()

    Column(
        modifier = modifier
            .width(if (hidden) 0.dp else CategoryNavWidth)
            .clipToBounds()
            .fillMaxHeight()
            .background(Brush.verticalGradient(listOf(MoodColors.surface, MoodColors.background)))
            .padding(horizontal = 12.dp),
    ) {
        Spacer(modifier = Modifier.height(18.dp))

        // The preview handler sees keys before the focused row does. Only the first KeyDown wraps,
        // so holding DOWN stops at the last row instead of cycling.
        LazyColumn(
            modifier = Modifier.onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || event.nativeKeyEvent.repeatCount > 0) {
                    return@onPreviewKeyEvent false
                }
                when {
                    // DOWN on the last row wraps round to the first.
                    event.key == Key.DirectionDown && edges.onLast -> {
                        // Consumed, so the default DOWN move does not also run.
                        goRound(scope, listState, edges, toFirst = true)
                        true
                    }
                    // UP on the first row wraps round to the last.
                    event.key == Key.DirectionUp && edges.onFirst -> {
                        goRound(scope, listState, edges, toFirst = false)
                        true
                    }
                    else -> false
                }
            },
            state = listState,
            contentPadding = PaddingValues(bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Lazy keys must be unique across the whole list, so an id cannot be both pinned and
            // in categories, nor equal "all" or a "group-" key.
            items(pinned.size, key = { pinned[it].id }) { i ->
                val category = pinned[i]
                CategoryRow(
                    label = category.title,
                    id = category.id,
                    selected = category.id == selected,
                    onOpen = { select(it) },
                    onHover = {
                        hoveredId = it
                        pendingEntry = false
                        onFocusEnter()
                    },
                    itemFocusRequesters = itemFocusRequesters,
                    exitLeft = exitLeft,
                    enterRight = enterRight,
                    edges = edges,
                )
            }
            // The "all" row only appears in ungrouped lists.
            if (!useGroups) {
                item(key = "all") {
                    CategoryRow(
                        label = allLabel,
                        id = null,
                        selected = selected == null,
                        onOpen = { select(it) },
                        onHover = {
                            hoveredId = it
                            pendingEntry = false
                            onFocusEnter()
                        },
                        itemFocusRequesters = itemFocusRequesters,
                        exitLeft = exitLeft,
                        enterRight = enterRight,
                        edges = edges,
                    )
                }
            } else {
                // A header per playlist; its categories are listed only while it is open.
                groups.forEachIndexed { index, (playlistId, categories) ->
                    item(key = "group-$playlistId") {
                        // An unknown playlist id falls back to the generic playlist label.
                        val name = PlaylistStore.byId(playlistId)?.name
                            ?: stringResource(R.string.playlist)
                        GroupRow(
                            label = name,
                            open = expandedGroup == playlistId,
                            onClick = {
                                expandedGroup = if (expandedGroup == playlistId) null else playlistId
                            },
                            onFocusEnter = onFocusEnter,
                            exitLeft = exitLeft,
                            enterRight = enterRight,
                            // With nothing selected, the first header takes the "all" row's requester.
                            requester = itemFocusRequesters[null].takeIf { selected == null && index == 0 },
                            edge = edges.modifierFor(groupKey(playlistId)),
                        )
                    }
                    // A collapsed group emits no rows, which changes totalItemsCount and the last
                    // edge.
                    if (expandedGroup == playlistId) {
                        items(categories.size, key = { categories[it].id }) { i ->
                            val category = categories[i]
                            CategoryRow(
                                label = category.title,
                                id = category.id,
                                selected = category.id == selected,
                                onOpen = { select(it) },
                                onHover = {
                                    hoveredId = it
                                    pendingEntry = false
                                    onFocusEnter()
                                },
                                indented = true,
                                itemFocusRequesters = itemFocusRequesters,
                                exitLeft = exitLeft,
                                enterRight = enterRight,
                                edges = edges,
                            )
                        }
                    }
                }
            }
            if (!useGroups) {
                items(categories.size, key = { categories[it].id }) { i ->
                    val category = categories[i]
                    CategoryRow(
                        label = category.title,
                        id = category.id,
                        selected = category.id == selected,
                        onOpen = { select(it) },
                        onHover = {
                            hoveredId = it
                            pendingEntry = false
                            onFocusEnter()
                        },
                        itemFocusRequesters = itemFocusRequesters,
                        exitLeft = exitLeft,
                        enterRight = enterRight,
                        edges = edges,
                    )
                }
            }
        }
    }
}

/** Scrolls to the first or last item, waits a frame for it to compose, then focuses it. */
private fun goRound(scope: CoroutineScope, listState: LazyListState, edges: ColumnEdges, toFirst: Boolean) {
    // The target row may be off screen and not composed, so the list is scrolled to it first and
    // focused a frame later.
    scope.launch {
        val count = listState.layoutInfo.totalItemsCount
        // An empty list has nothing to wrap to.
        if (count == 0) return@launch
        listState.scrollToItem(if (toFirst) 0 else count - 1)
        withFrameNanos { }
        runCatching { (if (toFirst) edges.first else edges.last).requestFocus() }
    }
}

/**
 * rowKey(null) is "row:null", the key of the "all" row. The "row:" and "group:" prefixes keep a
 * category and a playlist with the same id apart.
 */
private fun rowKey(id: String?): String = "row:$id"
private fun groupKey(playlistId: String): String = "group:$playlistId"

/** A playlist header: a focusable row that opens/collapses its group. */
@Composable
private fun GroupRow(
    label: String,
    open: Boolean,
    onClick: () -> Unit,
    onFocusEnter: () -> Unit,
    exitLeft: FocusRequester?,
    enterRight: FocusRequester?,
    requester: FocusRequester? = null,
    /** The boundary modifier from [ColumnEdges] for this header. */
    edge: Modifier = Modifier,
) {
    // The caret doubles as the open/closed affordance.
    val text = (if (open) "▾  " else "▸  ") + label
    // An open header is drawn as selected.
    NavRow(
        label = text,
        selected = open,
        onClick = onClick,
        modifier = Modifier
            .then(edge)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { if (it.isFocused) onFocusEnter() }
            .focusProperties {
                // Only the directions that were given are overridden; the others keep the default
                // focus search.
                if (exitLeft != null) left = exitLeft
                if (enterRight != null) right = enterRight
            },
    )
}

/**
 * One category row, or the "all" row when id is null. Focus reports the row through onHover and a
 * click opens it through onOpen.
 */
@Composable
internal fun CategoryRow(
    label: String,
    id: String?,
    selected: Boolean,
    onOpen: (String?) -> Unit,
    onHover: (String?) -> Unit,
    itemFocusRequesters: Map<String?, FocusRequester>,
    exitLeft: FocusRequester?,
    enterRight: FocusRequester?,
    edges: ColumnEdges,
    indented: Boolean = false,
) {
    // Rows without an entry in the map get no requester and cannot be targeted directly.
    val requester = itemFocusRequesters[id]
    NavRow(
        label = label,
        selected = selected,
        onClick = { onOpen(id) },
        modifier = Modifier
            .then(if (indented) Modifier.padding(start = 12.dp) else Modifier)
            // First/last boundary for wrapping round — see [ColumnEdges].
            .then(edges.modifierFor(rowKey(id)))
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { if (it.isFocused) onHover(id) }
            .focusProperties {
                if (exitLeft != null) left = exitLeft
                if (enterRight != null) right = enterRight
            },
    )
}

@Preview
@Composable
private fun CategoryNavPreview() {
    MoodTvTheme {
    }
}

@Preview
@Composable
private fun CategoryNavSelectedPreview() {
    // The preview needs at least three sample categories for categories[2].
    val categories = SampleCatalogs.of(CatalogSection.Movies).categories
    MoodTvTheme {
        CategoryNav(
            allLabel = "All Movies",
            categories = categories,
            selected = categories[2].id,
            onSelect = {},
        )
    }
}
