package com.example.myapplication1.data

import java.io.File

/** A download's state as shown on screen. */
data class DownloadEntry(
    val id: String,
    val title: String,
    val subtitle: String,
    val url: String,
    val posterUrl: String?,
    val path: String,
    val bytes: Long,
    val totalBytes: Long,
    val state: DownloadState,
    /** Optional group the downloads are grouped under. */
    val group: String? = null
) {
    /**
     * Builds a new File on each access; nothing on disk is checked or created.
     */
    val file: File get() = File(path)
    /** Progress in 0f..1f, or -1f when the total size is unknown. */
    val fraction: Float
        get() = if (totalBytes > 0) bytes.toFloat() / totalBytes else -1f
}
