package com.example.myapplication1.data

/** A single piece of content. */
data class MediaItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val streamUrl: String? = null,         // direct URL when available
    val posterUrl: String? = null,
    val kind: MediaKind = MediaKind.Movie,
    val seriesId: Int? = null,
    val rating: Double? = null,
    val year: Int? = null,                 // release year
    val addedSeconds: Long? = null,        // unix seconds the item was added
    val channelNumber: Int? = null,        // display number for live channels
    val group: String? = null,
    val tmdbId: Int? = null,               // TMDB id
    val genre: String? = null,
    val artwork: Artwork = Artwork.of(id)  // derived from the id by default
)
