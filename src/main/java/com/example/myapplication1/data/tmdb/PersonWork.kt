package com.example.myapplication1.data.tmdb

/** An actor's filmography: the person's card and their films. */
data class PersonWork(val person: CastMember, val titles: List<CastTitle>)
