/*
 * Classifies each MediaItem as Live, Movie or Series content; MediaItem defaults to Movie.
 */
package com.example.myapplication1.data

enum class MediaKind { Live, Movie, Series }
