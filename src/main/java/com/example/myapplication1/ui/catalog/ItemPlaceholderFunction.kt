package com.example.myapplication1.ui.catalog

/** The grid's content-type lambda as an object; the content type is always null. */
private class ItemPlaceholderFunction(
    private val items: List<Any?>,
) : (Int) -> Any? by { index ->
    items[index]
    /**
     * The lookup above still throws for an index outside items.
     */
    null
}
