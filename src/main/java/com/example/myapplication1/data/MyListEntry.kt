package com.example.myapplication1.data

/** One saved My List title with the catalog section it was saved from. */
data class MyListEntry(val item: MediaItem, val section: CatalogSection)
