/*
 * Carries only a message, and is an IOException, so any handler that catches IOException also
 * catches it.
 */
package com.example.myapplication1.data.tmdb

import java.io.IOException

class TmdbException(message: String) : IOException(message)
