package com.example.myapplication1.data.xtream

/**
 * Metadata del titulo: plot, cast, director, genero, duracion, backdrop.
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
