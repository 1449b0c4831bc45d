package com.example.myapplication1.data

/** One provider group with all of its items. */
data class CatalogCategory(
    val id: String,
    val title: String,
    val items: List<MediaItem>,
)
