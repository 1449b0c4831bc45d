package com.example.myapplication1.ui.components

import androidx.annotation.StringRes
import com.example.myapplication1.R
import com.example.myapplication1.data.MediaItem

/** How the browse grids order what's shown. `Default` keeps the provider list
 *  order. Other orders key off real metadata; Newest/Year/Top-rated sink
 *  unknown values and break ties by name. All comparisons are
 *  case-insensitive for names. */
enum class SortOrder(@StringRes val label: Int) {
    Default(R.string.sort_default),
    NameAsc(R.string.sort_name_asc),
    NameDesc(R.string.sort_name_desc),
    Newest(R.string.sort_newest),
    Year(R.string.sort_year),
    TopRated(R.string.sort_top_rated);

    /**
     * Default returns the caller's list itself; every other order returns a new sorted copy.
     */
    fun applyTo(items: List<MediaItem>): List<MediaItem> = when (this) {
        Default -> items
        // Kotlin's `lowercase()` uses the invariant locale, so name order is the same on every
        // device locale.
        NameAsc -> items.sortedBy { it.title.lowercase() }
        NameDesc -> items.sortedByDescending { it.title.lowercase() }
        // A missing `addedSeconds` becomes `Long.MIN_VALUE`, which sorts last under descending
        // order, with name breaking the tie.
        Newest -> items.sortedWith(
            compareByDescending<MediaItem> { it.addedSeconds ?: Long.MIN_VALUE }.thenBy { it.title.lowercase() },
        )
        // Items without a year sink to the bottom.
        Year -> items.sortedWith(
            compareByDescending<MediaItem> { it.year ?: Int.MIN_VALUE }.thenBy { it.title.lowercase() },
        )
        TopRated -> items.sortedWith(
            compareByDescending<MediaItem> { it.rating ?: Double.NEGATIVE_INFINITY }.thenBy { it.title.lowercase() },
        )
    }
}
