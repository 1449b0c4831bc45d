/*
 * Applies the content-type function to items[index], giving an index-based form; an index outside
 * items throws.
 */
package com.example.myapplication1.ui.components

import com.example.myapplication1.data.CatalogCategory

internal class ContentTypeLookupA(
    private val contentType: (CatalogCategory) -> Any?,
    private val items: List<CatalogCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
