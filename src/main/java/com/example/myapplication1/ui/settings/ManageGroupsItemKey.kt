package com.example.myapplication1.ui.settings

import com.example.myapplication1.data.CatalogCategory

/** Supplies each row's key from [key], given the row's index and item. */
internal class ManageGroupsItemKey(
    private val key: (Int, CatalogCategory) -> String,
    private val items: List<CatalogCategory>,
) : (Int) -> Any {
    /**
     * index must be within items; the item at that index goes with it.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
