package com.example.myapplication1.data

/** A search result tagged with the section it came from. */
data class SearchHit(val item: MediaItem, val section: CatalogSection)
