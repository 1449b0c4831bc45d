package com.example.myapplication1.data.xtream

private val VIDEO_ID = Regex("")

/** Full URLs pass through; a bare video id becomes a YouTube watch URL; null otherwise. */
fun youTubeUrl(raw: String?): String? {
    val value = raw?.trim().orEmpty()
    if (value.isBlank()) return null
    if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) return value
    return if (VIDEO_ID.matches(value)) "https://www.youtube.com/watch?v=$value" else null
}
