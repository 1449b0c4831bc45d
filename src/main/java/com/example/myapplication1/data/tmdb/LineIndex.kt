package com.example.myapplication1.data.tmdb

import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.Catalogs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * The subscriber's own line, indexed by TMDB id, by normalised title and by
 * section, so callers that speak TMDB ids and titles can find the line's copy
 * of a work.
 *
 * Built once per catalogue revision and cached.
 */
object LineIndex {
    /** Kind and TMDB id → the line's copy of that title. */
    @Volatile private var byTmdb: Map<String, MediaItem> = emptyMap()

    /** Section → the line's items in it. */
    @Volatile private var bySection: Map<CatalogSection, List<MediaItem>> = emptyMap()

    /** Kind and normalised title → the line's copy. */
    @Volatile private var byName: Map<String, MediaItem> = emptyMap()

    /** Which catalogue revision the maps were built from. */
    @Volatile private var indexedRevision = -1

    /**
     * The line's copy of a TMDB work — or null if the line doesn't carry it.
     */
    suspend fun byTmdbId(id: Int, series: Boolean): MediaItem? {
        return build().first[idKey(id, series)]
    }

    /**
     * The line's copy of a title, matched by name. When both the requested
     * year and the item's year are known, they must agree.
     */
    suspend fun byTitle(name: String, series: Boolean, year: String? = null): MediaItem? {
        build()
        // build() returns only the id and section maps, so the name lookup reads the byName field
        // that build() assigns.
        val hit = byName[nameKey(name, series)] ?: return null
        val wanted = year?.toIntOrNull()
        // The year only rejects a hit when both years are known. A year that is not a number, like
        // "n/a", is ignored.
        if (wanted != null && hit.year != null && hit.year != wanted) return null
        return hit
    }

    /**
     * Everything the line has in a section.
     */
    suspend fun itemsIn(section: CatalogSection): List<MediaItem> {
        return build().second[section].orEmpty()
    }

    private suspend fun build(): Pair<Map<String, MediaItem>, Map<CatalogSection, List<MediaItem>>> =
        withContext(Dispatchers.Default) {
            // The revision is read before loading. If the catalogue changes during the load, the
            // older number is stored and the next lookup rebuilds.
            val revision = Catalogs.revision.value
            // The cache also needs byName to be non-empty, so a catalogue with no items, such as
            // when both loads fail, is rebuilt on every lookup.
            if (indexedRevision == revision && byName.isNotEmpty()) return@withContext byTmdb to bySection

            val service = Catalogs.getService()
            // Both sections load in parallel; a failed load counts as an empty section.
            val loaded = listOf(CatalogSection.Movies, CatalogSection.Series).map { section ->
                async {
                    section to runCatching { service.catalog(section, Catalogs.SUBSCRIBER).categories }
                        .getOrDefault(emptyList())
                }
            }.map { it.await() }

            val tmdb = mutableMapOf<String, MediaItem>()
            val names = mutableMapOf<String, MediaItem>()
            val sections = mutableMapOf<CatalogSection, List<MediaItem>>()
            for ((section, categories) in loaded) {
                val seen = linkedMapOf<Any, MediaItem>()
                for (category in categories) {
                    for (item in category.items) {
                        // An item listed under several categories is kept once, in its first
                        // position.
                        seen.putIfAbsent(item.id, item)
                        // The first item seen under a key wins.
                        names.putIfAbsent(nameKey(item.title, section == CatalogSection.Series), item)
                        item.tmdbId?.let { tmdbId ->
                            tmdb.putIfAbsent(idKey(tmdbId, section == CatalogSection.Series), item)
                        }
                    }
                }
                sections[section] = seen.values.toList()
            }
            byTmdb = tmdb
            byName = names
            bySection = sections
            // The revision is stored last, after all three maps are assigned.
            indexedRevision = revision
            tmdb to sections
        }

    /** Force a rebuild on the next lookup. */
    fun clear() {
        byTmdb = emptyMap()
        // Emptying byName alone forces a rebuild, because the cache check requires it to be
        // non-empty.
        byName = emptyMap()
        bySection = emptyMap()
        indexedRevision = -1
    }

    /**
     * idKey(550, false) gives "movie|550", so a movie and a series with the same TMDB id never
     * collide.
     */
    private fun idKey(id: Int, isSeries: Boolean) = "${if (isSeries) "tv" else "movie"}|$id"

    private val NOT_A_LETTER = Regex("[^\\p{L}\\p{N}]+")

    /**
     * The shared form of a title for matching: the kind, then the cleaned and
     * normalised title with runs of anything but letters and digits collapsed
     * to single spaces.
     */
    internal fun nameKey(title: String, isSeries: Boolean): String {
        val flat = normaliseGenreText(TitleIds.cleaned(title))
        return "${if (isSeries) "tv" else "movie"}|" + NOT_A_LETTER.replace(flat, " ").trim()
    }
}
