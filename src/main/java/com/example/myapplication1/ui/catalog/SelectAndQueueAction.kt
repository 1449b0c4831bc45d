package com.example.myapplication1.ui.catalog

import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.MediaItem

/**
 * Bound reference to `selectAndQueue` with its three captures (`onSelect`, `shownCategory`, `ready`).
 */
private class SelectAndQueueAction(
    private val onSelect: (MediaItem) -> Unit,
    private val shownCategory: CatalogCategory,
    private val ready: CatalogUiState.Ready,
) : (MediaItem) -> Unit by
    ({ item -> selectAndQueue(onSelect, shownCategory, ready, item) })
