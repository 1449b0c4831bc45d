package com.example.myapplication1.ui.catalog

import com.example.myapplication1.data.Catalog
import com.example.myapplication1.ui.components.SortOrder

/**
 * Orders [catalog] by [sortBy] and builds the sorted list of all its items, deduplicated by id.
 */
fun orderCatalog(catalog: Catalog, sortBy: SortOrder): OrderedCatalog {
    // The flattened list is ordered again by sortBy, since concatenating categories gives no
    // single overall order.
    val sorted = sortCatalog(catalog, sortBy)
    // An item listed in several categories appears once here.
    val all = sorted.categories.flatMap { it.items }.distinctBy { it.id }.let { sortBy.applyTo(it) }
    return OrderedCatalog(catalog, sortBy, sorted, all)
}
