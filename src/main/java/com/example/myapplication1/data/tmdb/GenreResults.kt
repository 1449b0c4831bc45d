package com.example.myapplication1.data.tmdb

import com.example.myapplication1.data.MediaItem

/**
 * Movies and series found for a genre.
 */
data class GenreResults(
    val movies: List<MediaItem> = emptyList(),
    val series: List<MediaItem> = emptyList(),
) {
    /**
     * This is true only when both lists are empty. Either list alone counts as a result.
     */
    val isEmpty: Boolean get() = movies.isEmpty() && series.isEmpty()
}
