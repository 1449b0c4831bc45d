/*
 * Turns a per-category content-type function into a lookup by position in a fixed category list.
 */
package com.example.myapplication1.ui.components

import com.example.myapplication1.data.CatalogCategory

internal class CategoryNavContentType(
    private val contentType: (CatalogCategory) -> Any?,
    private val items: List<CatalogCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
