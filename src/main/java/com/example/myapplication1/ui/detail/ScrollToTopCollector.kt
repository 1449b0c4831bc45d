package com.example.myapplication1.ui.detail

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Scrolls the list back to item 0 unless both values of the pair are zero.
 */
internal class ScrollToTopCollector<T>(
    private val listState: LazyListState,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (prev, now) = value
        if (prev == 0 && now == 0) return
        // Jumps without animation to item 0 at offset 0 and suspends until the scroll is done.
        listState.scrollToItem(0, 0)
    }
}
