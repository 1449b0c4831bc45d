package com.example.myapplication1.data.tmdb

/** Extra facts about a film: rating, trailer and genres. */
data class TitleFacts(val rating: Double?, val trailerUrl: String?,
    val genreIds: List<Int> = emptyList())
