package com.example.myapplication1.data.xtream

/**
 * A title's metadata: plot, cast, director, genre, duration, backdrop.
 */
data class XtreamTitleInfo(
    val name: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val rating: String?,
    val durationSeconds: Int?,
    val cover: String?,
    val backdrop: String?,
    val youtubeTrailer: String?,
)
