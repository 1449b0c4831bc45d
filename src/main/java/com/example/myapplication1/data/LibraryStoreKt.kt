@file:JvmName("LibraryStoreKt")

package com.example.myapplication1.data

/**
 * Only the two URLs change, and null URLs stay null. The id and other fields are kept.
 */
fun MediaItem.rehosted(from: String, to: String): MediaItem = copy(
    streamUrl = streamUrl?.let { it.rehosted(from, to) },
    posterUrl = posterUrl?.let { it.rehosted(from, to) },
)

val CatalogSection.kind: MediaKind
    get() = when (this) {
        CatalogSection.LiveTv -> MediaKind.Live
        CatalogSection.Movies -> MediaKind.Movie
        CatalogSection.Series -> MediaKind.Series
    }
