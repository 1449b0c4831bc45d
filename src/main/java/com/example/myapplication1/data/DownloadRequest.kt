package com.example.myapplication1.data

/**
 * Pedido de descarga: el `id` es la clave estable
 * y `url` el origen que se descarga.
 */
data class DownloadRequest(
    val id: String,
    val title: String,
    val subtitle: String,
    val url: String,
    val posterUrl: String? = null,
    /** Grupo opcional para agrupar las descargas. */
    val group: String? = null
)
