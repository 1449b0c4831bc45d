/*
 * One titled row of media items, listed in a catalogue's rows.
 */
package com.example.myapplication1.data

data class CatalogRow(
    val id: String,
    val title: String,
    val items: List<MediaItem>,
)
