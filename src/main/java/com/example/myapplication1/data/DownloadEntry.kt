package com.example.myapplication1.data

import java.io.File

/** Snapshot mostrable de un download. */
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
    /** Grupo opcional para agrupar las descargas. */
    val group: String? = null
) {
    /**
     * Builds a new File on each access; nothing on disk is checked or created.
     */
    val file: File get() = File(path)
    /** Progreso en 0f..1f, o -1f si no se conoce el tamaño total. */
    val fraction: Float
        get() = if (totalBytes > 0) bytes.toFloat() / totalBytes else -1f
}
