package com.example.myapplication1.ui.catalog

/** The grid's item-key lambda as an object. */
private class ItemKeyFunction(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { index -> key(index, items[index]) }
