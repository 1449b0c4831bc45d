package com.example.myapplication1.data.tmdb

import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import java.util.concurrent.ConcurrentHashMap

/**
 * Cached TMDB facts per title; any failure (offline/unconfigured/unmatched) yields null.
 */
object TmdbFacts {
    /** Per-process; failed lookups are kept as [NONE] so they aren't fetched again. */
    private val cache = ConcurrentHashMap<String, TitleFacts>()
    private val NONE = TitleFacts(null, null)

    private fun keyOf(item: MediaItem): String? = item.tmdbId?.let { keyFor(item, it) }

    /**
     * The kind prefix keeps a movie and a series with the same numeric id in separate entries.
     */
    private fun keyFor(item: MediaItem, tmdbId: Int) =
        (if (item.kind == MediaKind.Series) "tv" else "movie") + "-" + tmdbId

    /** Whatever is already cached for this title's own id, if anything. */
    fun cached(item: MediaItem): TitleFacts? = keyOf(item)?.let(cache::get)

    suspend fun of(item: MediaItem, match: Boolean = false): TitleFacts? {
        // With [match], the id comes from a title search instead of the item's own id.
        val tmdbId = when {
            !match -> item.tmdbId ?: return null
            else -> TitleIds.of(item) ?: return null
        }
        val key = keyFor(item, tmdbId)
        cache[key]?.let { return it.takeIf { facts -> facts !== NONE } }
        // Without an API nothing is cached, so a later call can still fetch once one is available.
        val api = CastDirectory.api() ?: return null
        val facts = runCatching { api.facts(tmdbId, item.kind == MediaKind.Series) }.getOrFallback { null }
        // A failed fetch is stored as NONE and is not retried until clear(); a cancelled one is
        // not stored.
        cache[key] = facts ?: NONE
        return facts
    }

    /** Drops every cached entry. */
    fun clear() = cache.clear()
}
