package com.example.myapplication1.data

/**
 * Moves a URL under [from] to the same path under [to]; anything else is
 * returned unchanged.
 */
fun String.rehosted(from: String, to: String): String =
    when {
        startsWith("$from/") -> to + substring(from.length)
        else -> this
    }
