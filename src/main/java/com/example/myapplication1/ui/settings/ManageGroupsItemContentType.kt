package com.example.myapplication1.ui.settings

import com.example.myapplication1.data.CatalogCategory

/** Rows have no content type; the item is only looked up. */
internal class ManageGroupsItemContentType(private val items: List<CatalogCategory>) :
    (Int) -> Any? {
    /**
     * Always null, so every row shares one type; index must be in range.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
