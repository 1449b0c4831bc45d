package com.example.myapplication1.data.tmdb

/** The part of a search result this app reads. */
data class TitleMatch(
    val id: Int,
    val name: String,
    val originalName: String,
    val year: String?,
    // the title's original language, when the search gives one
    val originalLanguage: String? = null,
)
