/*
 * Turns a per-category key function into a lookup by position in a fixed category list.
 */
package com.example.myapplication1.ui.components

import com.example.myapplication1.data.CatalogCategory

internal class CategoryNavItemKey(
    private val key: (CatalogCategory) -> Any,
    private val items: List<CatalogCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
