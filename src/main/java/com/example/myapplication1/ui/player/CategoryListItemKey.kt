/*
 * Wraps a key function that takes an index and a category into a lookup by index alone, taking the
 * category from items first.
 */
package com.example.myapplication1.ui.player

import com.example.myapplication1.data.CatalogCategory

internal class CategoryListItemKey(
    private val key: (Int, CatalogCategory) -> Any,
    private val items: List<CatalogCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
