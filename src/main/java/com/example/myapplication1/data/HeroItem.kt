package com.example.myapplication1.data

/**
 * A single featured entry for the hero area.
 */
data class HeroItem(
    val id: String,
    val badge: String,
    val title: String,
    /** One-line pitch. */
    val tagline: String,
    val subtitle: String,
    val tags: List<String>,
    val section: CatalogSection,
    val streamUrl: String? = null,
    /** Optional landscape artwork URL. */
    val backdropUrl: String? = null,
    val kind: MediaKind = MediaKind.Movie,
    val seriesId: Int? = null,
    /** Optional TMDB id. */
    val tmdbId: Int? = null,
    /** Category name the item belongs to. */
    val group: String? = null,
    /** Defaults to artwork derived from the title. */
    val artwork: Artwork = Artwork.of(title),
) {
    /**
     * Converts to a MediaItem for playback and detail screens; badge, tagline, tags and section
     * stay behind, backdropUrl becomes the posterUrl, and artwork passes through without being
     * derived again from title.
     */
    fun asMediaItem(): MediaItem = MediaItem(
        id = id,
        title = title,
        subtitle = subtitle,
        streamUrl = streamUrl,
        posterUrl = backdropUrl,
        kind = kind,
        seriesId = seriesId,
        group = group,
        tmdbId = tmdbId,
        artwork = artwork,
    )
}
