package com.example.myapplication1.data

/** A titled list of media items. */
data class MediaRow(val title: String, val items: List<MediaItem>)
