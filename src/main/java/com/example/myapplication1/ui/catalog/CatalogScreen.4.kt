package com.example.myapplication1.ui.catalog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.layout
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.DownloadCenter
import com.example.myapplication1.data.DownloadRequest
import com.example.myapplication1.data.DownloadState
import com.example.myapplication1.data.HeroItem
import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.MyListStore
import com.example.myapplication1.data.tmdb.Suggestions
import com.example.myapplication1.ui.components.HeroCarousel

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
        featured = featured,
        playFocusRequester = playFocusRequester,
        stateFor = { h -> downloadStates[h.id] ?: DownloadState.Idle },
        isInMyList = { h -> myList.any { it.item.id == h.id } },
        onPlay = onSelectHero,
        onToggleMyList = { h -> MyListStore.shared.toggle(h.asMediaItem(), h.section) },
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
                            watchUrl = direct,
                            artUrl = h.backdropUrl,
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
