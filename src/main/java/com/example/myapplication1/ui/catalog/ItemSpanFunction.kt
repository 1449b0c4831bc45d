package com.example.myapplication1.ui.catalog

/** The grid's span lambda as an object: passes the item at the index on to [span]. */
private class ItemSpanFunction(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, Any?) ->
        androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Any?>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) ->
    androidx.compose.foundation.lazy.grid.GridItemSpan by ({ scope, index ->
        span(scope, index, items[index])
    })
