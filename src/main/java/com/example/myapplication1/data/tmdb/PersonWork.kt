package com.example.myapplication1.data.tmdb

/** Фильмография актёра: карточка персоны и её фильмы. */
data class PersonWork(val person: CastMember, val titles: List<CastTitle>)
