package com.example.myapplication1.data.tmdb

/** Доп. сведения о фильме: рейтинг, трейлер и жанры. */
data class TitleFacts(val rating: Double?, val trailerUrl: String?,
    val genreIds: List<Int> = emptyList())
