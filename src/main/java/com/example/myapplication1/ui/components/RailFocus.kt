package com.example.myapplication1.ui.components

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One-shot initial-focus handoff for a rail: when [enabled], requests focus
 * on [focusRequester], waits (up to one second) for any scroll that the
 * focus change starts to settle, then scrolls the rail back to item 0.
 */
@Composable
fun TakeInitialFocus(
    focusRequester: FocusRequester,
    listState: LazyListState,
    enabled: Boolean = true,
) {
    TakeInitialFocus(focusRequester, listState, enabled) {
        listState.scrollToItem(0)
    }
}

/** Grid flavour of [TakeInitialFocus]. */
@Composable
fun TakeInitialFocus(
    focusRequester: FocusRequester,
    gridState: LazyGridState,
    enabled: Boolean = true,
) {
    TakeInitialFocus(focusRequester, gridState, enabled) {
        gridState.scrollToItem(0)
    }
}

@Composable
private fun TakeInitialFocus(
    focusRequester: FocusRequester,
    scrollable: ScrollableState,
    enabled: Boolean,
    scrollToTop: suspend () -> Unit,
) {
    // Keyed on enabled: turning it off cancels a pending wait, and turning it on again repeats the
    // whole handoff.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        // A failed request, such as a requester not yet attached, is swallowed so the wait and the
        // scroll below still run.
        runCatching { focusRequester.requestFocus() }
        // Scroll AFTER the grant, and after the scroll it triggers has
        // started and settled; give up waiting after one second.
        withTimeoutOrNull(1_000) {
            // If the focus change never starts a scroll, this waits out the full timeout, so the
            // scroll to item 0 arrives a second late rather than being skipped.
            snapshotFlow { scrollable.isScrollInProgress }.first { it } // started
            snapshotFlow { scrollable.isScrollInProgress }.first { !it } // settled
        }
        scrollToTop()
    }
}

/**
 * Returns a callback that, when invoked with `true`, scrolls the row back
 * to item 0.
 */
@Composable
fun rememberHeroFocusPin(listState: LazyListState): (Boolean) -> Unit {
    val scope = rememberCoroutineScope()
    // Keyed on scope and state, so recomposition returns the same callback instance; passing false
    // does nothing.
    return remember(scope, listState) {
        { superseded: Boolean ->
            if (superseded) {
                scope.launch { listState.scrollToItem(0) }
            }
        }
    }
}

/** Grid counterpart of [rememberHeroFocusPin]. */
@Composable
fun rememberHeroFocusPin(gridState: LazyGridState): (Boolean) -> Unit {
    val scope = rememberCoroutineScope()
    return remember(scope, gridState) {
        { superseded: Boolean ->
            if (superseded) {
                scope.launch { gridState.scrollToItem(0) }
            }
        }
    }
}
