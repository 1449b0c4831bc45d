/*
 * Binds one item to the select callback, giving a no-argument action that selects it.
 */
package com.example.myapplication1.ui.catalog

import com.example.myapplication1.data.MediaItem

private class SelectItemAction(
    private val onSelect: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit by { onSelect(item) }
