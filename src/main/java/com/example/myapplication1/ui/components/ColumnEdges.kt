/*
 * Marks the first and last rows of a column with focus requesters and records whether each end
 * currently holds focus. Call place with the current end keys before building modifiers, because
 * modifierFor compares against the stored keys.
 */
package com.example.myapplication1.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

internal class ColumnEdges {
    val first = FocusRequester()
    val last = FocusRequester()
    private var firstKey: String? = null
    private var lastKey: String? = null
    var onFirst = false
    var onLast = false

    /**
     * A changed end key clears its flag, since the new row has not reported focus yet. An
     * unchanged key keeps its flag.
     */
    fun place(first: String, last: String) {
        if (firstKey != first) {
            firstKey = first
            onFirst = false
        }
        if (lastKey != last) {
            lastKey = last
            onLast = false
        }
    }

    /**
     * In a one-row column the key is both first and last, so it gets both requesters and updates
     * both flags.
     */
    fun modifierFor(key: String): Modifier = Modifier
        .then(
            if (key == firstKey) {
                Modifier
                    .focusRequester(first)
                    .onFocusChanged { onFirst = it.isFocused }
            } else {
                Modifier
            },
        )
        .then(
            if (key == lastKey) {
                Modifier
                    .focusRequester(last)
                    .onFocusChanged { onLast = it.isFocused }
            } else {
                Modifier
            },
        )
}
