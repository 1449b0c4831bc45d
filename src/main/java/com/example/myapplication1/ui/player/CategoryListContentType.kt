/*
 * Maps each index of the category list to null, reading items[index] first, so an out-of-range
 * index throws.
 */
package com.example.myapplication1.ui.player

import com.example.myapplication1.data.CatalogCategory

internal class CategoryListContentType(
    private val items: List<CatalogCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
