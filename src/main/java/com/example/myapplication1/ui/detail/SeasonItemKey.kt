/*
 * Builds a lazy-list item key by passing the index and the item at that index to key.
 */
package com.example.myapplication1.ui.detail

class SeasonItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
