package com.example.myapplication1.ui.player

/** One selectable track option, with an optional detail text and its selection state. */
data class TrackChoice(
    val id: String,
    val label: String,
    val detail: String? = null,
    val selected: Boolean = false,
)
