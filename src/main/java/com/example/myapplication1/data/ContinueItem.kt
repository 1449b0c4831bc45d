package com.example.myapplication1.data

/** A title being watched, as its continue-watching card shows it. */
data class ContinueItem(
    val id: String,
    val title: String,
    val artwork: Artwork,
    val posterUrl: String?,
    /** Watched share, 0..1. */
    val progress: Float,
    /** "S1 · E3" for an episode, blank for a movie. */
    val episode: String,
    val timeLeft: String,
)
