package com.example.myapplication1.data

/**
 * A download request: `id` is the stable key
 * and `url` the source that is downloaded.
 */
data class DownloadRequest(
    val id: String,
    val title: String,
    val subtitle: String,
    val url: String,
    val posterUrl: String? = null,
    /** Optional group the downloads are grouped under. */
    val group: String? = null
)
