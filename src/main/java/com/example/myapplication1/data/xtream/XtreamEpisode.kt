/*
 * One series episode: string id, season, number, container extension, optional image, plot,
 * duration.
 */
package com.example.myapplication1.data.xtream

data class XtreamEpisode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val containerExtension: String,
    val image: String?,
    val plot: String?,
    val durationSeconds: Int?,
)
