package com.example.myapplication1.data.xtream

/** A show of an Xtream line, without its episodes. */
data class XtreamSeries(
    val seriesId: Int,
    val name: String,
    val cover: String?,
    val categoryId: String?,
    val plot: String?,
    val genre: String?,
    val releaseDate: String?,
    val rating: String?,
    val lastModifiedSeconds: Long?,
    val tmdbId: Int?,
)
