package com.example.myapplication1.ui.catalog

import com.example.myapplication1.data.Catalog
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.ui.components.SortOrder

/**
 * A [Catalog] ordered under a [SortOrder] for rendering.
 *
 * [source] is the catalog the ordering was derived from.
 */
class OrderedCatalog(
    val source: Catalog,
    val sort: SortOrder,
    val catalog: Catalog,
    val all: List<MediaItem>,
)
