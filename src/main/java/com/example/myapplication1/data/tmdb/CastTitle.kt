package com.example.myapplication1.data.tmdb

import com.example.myapplication1.data.MediaItem

/**
 * One title on a performer's page, with the performer's credit in it.
 */
data class CastTitle(val item: MediaItem, val credit: PersonCredit)
