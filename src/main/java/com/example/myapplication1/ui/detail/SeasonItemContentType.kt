/*
 * Returns a null content type for every index, and throws first if the index is out of range.
 */
package com.example.myapplication1.ui.detail

class SeasonItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
