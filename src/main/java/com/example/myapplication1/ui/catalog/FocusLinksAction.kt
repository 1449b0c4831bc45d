package com.example.myapplication1.ui.catalog

import androidx.compose.ui.focus.FocusRequester

/** One grid card's focus links: DOWN is cancelled on the last row, and on the first row UP
 *  goes to [sortAbove] when it is set. */
private class FocusLinksAction(
    private val index: Int,
    private val columns: Int,
    private val lastRow: Int,
    private val sortAbove: FocusRequester?,
) : (androidx.compose.ui.focus.FocusProperties) -> kotlin.Unit by ({ props ->
    if (index / columns == lastRow) props.down = FocusRequester.Cancel
    /**
     * index / columns is the row: with 4 columns, index 5 is row 1 and index 3 is row 0.
     */
    if (index / columns == 0) sortAbove?.let { props.up = it }
})
