package com.example.myapplication1.data.xtream

/**
 * Only streamId, name and containerExtension are required; every other field may be null.
 */
data class XtreamVodStream(
    val streamId: Int,
    val name: String,
    val icon: String?,
    val categoryId: String?,
    val containerExtension: String,
    val rating: String?,
    val releaseDate: String?,
    /**
     * The time, in seconds, when the provider added this VOD to the
     * catalogue. May be null if the provider doesn't give it.
     */
    val addedSeconds: Long?,
    /**
     * The title's TMDB id. May be null if the provider doesn't give it.
     */
    val tmdbId: Int?,
)
