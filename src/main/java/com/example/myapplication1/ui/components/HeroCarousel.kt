/*
 * Shows one item of a list at a time as a hero banner and lets the shown item rotate on a timer or
 * step with previous and next buttons. A single page index drives everything: the timer effect and
 * the buttons write it, AnimatedContent cross-fades to the item at that index, and the dots mark
 * it. Focus anywhere inside the carousel is mirrored into hasFocus, which pauses the timer and is
 * also reported to the caller. The action callbacks always receive the item drawn on the page
 * where the button was pressed.
 */
package com.example.myapplication1.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import com.example.myapplication1.R
import com.example.myapplication1.data.DownloadState
import com.example.myapplication1.data.HeroItem
import com.example.myapplication1.data.SampleCatalogs
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme
import kotlinx.coroutines.delay

@Composable
fun HeroCarousel(
    items: List<HeroItem>,
    modifier: Modifier = Modifier,
    playFocusRequester: FocusRequester? = null,
    downloadStateOf: (HeroItem) -> DownloadState = { DownloadState.Idle },
    isInMyList: (HeroItem) -> Boolean = { false },
    onPlay: (HeroItem) -> Unit = {},
    onAddToList: (HeroItem) -> Unit = {},
    onDownload: (HeroItem) -> Unit = {},
    onFocusWithinChanged: (Boolean) -> Unit = {},
) {
    // Returning here also keeps every modulo by items.size below from dividing by zero.
    if (items.isEmpty()) return

    // Keyed on items, so a list that is not equal to the previous one starts again at page 0,
    // which keeps the index inside the new list's range.
    val page = remember(items) { mutableIntStateOf(0) }
    // Not keyed on items, so the focus flag survives a list change.
    val hasFocus = remember { mutableStateOf(false) }
    // Auto-advances only while the carousel does not hold focus.
    LaunchedEffect(page.intValue, hasFocus.value, items.size) {
        // Returning without a delay ends this run of the effect until one of its keys changes, so
        // a single item never rotates.
        if (hasFocus.value || items.size <= 1) return@LaunchedEffect
        // Because page.intValue is an effect key, any page change, manual or automatic, cancels
        // the pending wait and starts a full new interval.
        delay(AutoAdvanceMillis)
        // With 3 items the pages go 0, 1, 2 and then (2 + 1) % 3 = 0 back to the first.
        page.intValue = (page.intValue + 1) % items.size
    }

    Box(
        modifier = modifier.onFocusChanged {
            // hasFocus is true when this Box or any of its children, such as the banner buttons or
            // the step buttons, holds focus.
            hasFocus.value = it.hasFocus
            onFocusWithinChanged(it.hasFocus)
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // The outgoing page stays composed for its 260 ms fade-out while the new one fades in over
        // 420 ms, so two pages can be drawn at once.
        AnimatedContent(
            targetState = page.intValue,
            transitionSpec = {
                fadeIn(animationSpec = tween(420)) togetherWith fadeOut(animationSpec = tween(260))
            },
            label = "hero",
        ) { selectedPage ->
            // A page fading out after the list got shorter has no item left and draws nothing.
            val item = items.getOrNull(selectedPage) ?: return@AnimatedContent
            // Both lookups run during composition of each page, so their results are current for
            // every recomposition of that page.
            val itemInList = isInMyList(item)
            val downloadState = downloadStateOf(item)
            // Only the page equal to the current index gets playFocusRequester, so a page still
            // fading out never holds the requester alongside the incoming page.
            HeroBanner(
                item,
                1,
                0,
                onPlay = { onPlay(item) },
                onAddToList = { onAddToList(item) },
                playFocusRequester = if (selectedPage == page.intValue) playFocusRequester else null,
                downloadState = downloadState,
                onDownload = { onDownload(item) },
                inMyList = itemInList,
            )
        }

        // Step buttons and dots are left out when there is nothing to step through.
        if (items.size > 1) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // On page 0 this passes -1, which showPage wraps to the last item.
                StepButton(
                    Icons.Outlined.ChevronLeft,
                    stringResource(R.string.previous_title),
                ) { showPage(items, page, page.intValue - 1) }
                Spacer(modifier = Modifier.width(4.dp))
                StepButton(
                    Icons.Outlined.ChevronRight,
                    stringResource(R.string.next_title),
                ) { showPage(items, page, page.intValue + 1) }
                Spacer(modifier = Modifier.width(12.dp))
                Dots(items.size, page.intValue)
            }
        }
    }
}

// Wraps the target into the valid page range, also for negative values.
private fun showPage(items: List<HeroItem>, page: MutableIntState, target: Int) {
    // Kotlin's % keeps the sign of the dividend, hence the extra + size: with 4 items, target -1
    // gives (-1 + 4) % 4 = 3 and target 4 gives (0 + 4) % 4 = 0.
    page.intValue = ((target % items.size) + items.size) % items.size
}

/**
 * Delay in milliseconds between automatic page steps.
 */
private const val AutoAdvanceMillis = 7000L

@Composable
private fun StepButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
) {
    // A focused step button switches to the focus colours and grows to 1.15 times its 22 dp size.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(22.dp),
        shape = ClickableSurfaceDefaults.shape(shape = CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.10f),
            contentColor = MoodColors.textSecondary,
            focusedContainerColor = MoodColors.focus,
            focusedContentColor = MoodColors.onAccent,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.15f),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = description, modifier = Modifier.size(14.dp))
        }
    }
}

@Composable
private fun Dots(count: Int, selected: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The dot at the selected index is drawn gold and 14 dp wide, every other dot is 10 dp and
        // translucent white.
        repeat(count) { index ->
            val active = index == selected
            Box(
                modifier = Modifier
                    .height(3.dp)
                    .width(if (active) 14.dp else 10.dp)
                    .background(
                        color = if (active) MoodColors.gold else Color.White.copy(alpha = 0.25f),
                        shape = CircleShape,
                    ),
            )
        }
    }
}

/**
 * Uses the sample catalog with all callbacks left at their defaults, so the buttons do nothing and
 * nothing is in the list or downloaded.
 */
@Preview(showBackground = true, backgroundColor = 0xFF05070C)
@Composable
private fun HeroCarouselPreview() {
    MoodTvTheme {
        HeroCarousel(
            items = SampleCatalogs.featuredMix,
        )
    }
}
