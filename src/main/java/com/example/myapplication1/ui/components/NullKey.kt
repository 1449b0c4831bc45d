/*
 * A key function that returns null for every category.
 */
package com.example.myapplication1.ui.components

import com.example.myapplication1.data.CatalogCategory

internal object NullKey : (CatalogCategory) -> Any? {
    override fun invoke(category: CatalogCategory): Any? = null
}
