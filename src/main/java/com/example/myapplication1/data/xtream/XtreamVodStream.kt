package com.example.myapplication1.data.xtream

/**
 * Only streamId, name and containerExtension are required; every other field may be null.
 */
data class XtreamVodStream(
    val streamId: Int,
    val name: String,
    val icon: String?,
    val categoryId: String?,
    val containerExtension: String,
    val rating: String?,
    val releaseDate: String?,
    /**
     * Segundos del momento en que el proveedor agrego este VOD al
     * catalogo. Puede ser null si el provider no lo expone.
     */
    val addedSeconds: Long?,
    /**
     * TMDB id del titulo. Puede ser null si el provider no lo expone.
     */
    val tmdbId: Int?,
)
