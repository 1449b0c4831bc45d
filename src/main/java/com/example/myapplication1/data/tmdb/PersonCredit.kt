package com.example.myapplication1.data.tmdb

/**
 * A title somebody appeared in.
 */
data class PersonCredit(
    val tmdbId: Int,
    val title: String,
    val originalTitle: String? = null,
    val isSeries: Boolean,
    val year: String?,
    /** The part played, if known. */
    val role: String?,
    /** Billing order. */
    val order: Int,
)
