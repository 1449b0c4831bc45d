/*
 * Builds player requests from catalog items, hero items and episodes. Series items yield none, and
 * live requests also get a fallback URL in the other container format.
 */
package com.example.myapplication1.data

/** Turns a catalog item into the playback contract; live items also carry their channel metadata. */
fun MediaItem.playbackRequest(section: CatalogSection = CatalogSection.Movies): PlaybackRequest? {
    if (kind == MediaKind.Series) return null
    val url = streamUrl ?: return null
    // An item opened from the LiveTv section counts as live even if its own kind is not Live.
    val live = kind == MediaKind.Live || section == CatalogSection.LiveTv
    return PlaybackRequest(
        title = title,
        subtitle = subtitle,
        url = url,
        fallbackUrl = liveFallbackUrl(),
        isLive = live,
        streamId = if (live) id.substringAfterLast('@').removePrefix("live-").toIntOrNull() else null,
        logoUrl = if (live) posterUrl else null,
        channelNumber = if (live) channelNumber else null,
        group = if (live) group else null,
    )
}

fun HeroItem.playbackRequest(): PlaybackRequest? = asMediaItem().playbackRequest(section)

fun Episode.playbackRequest(seriesTitle: String): PlaybackRequest {
    // Blank parts are dropped, so the separator appears only when both are present, e.g. "S1E2 •
    // Pilot".
    val episodeCode = listOf(code, title).filter(String::isNotBlank).joinToString(" • ")
    return PlaybackRequest(seriesTitle, episodeCode, streamUrl)
}

private fun MediaItem.liveFallbackUrl(): String? {
    // The fallback depends on the item's own kind, not the section.
    if (kind != MediaKind.Live) return null
    val url = streamUrl ?: return null
    return when {
        // For example, "a/1.m3u8" becomes "a/1.ts". Any other ending gives no fallback.
        url.endsWith(".m3u8") -> url.removeSuffix(".m3u8") + ".ts"
        url.endsWith(".ts") -> url.removeSuffix(".ts") + ".m3u8"
        else -> null
    }
}
