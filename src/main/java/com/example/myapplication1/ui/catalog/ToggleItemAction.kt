/*
 * Binds one item to a toggle callback, so invoking it toggles that item.
 */
package com.example.myapplication1.ui.catalog

import com.example.myapplication1.data.MediaItem

private class ToggleItemAction(
    private val toggle: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit by { toggle(item) }
