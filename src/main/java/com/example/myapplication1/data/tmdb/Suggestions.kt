package com.example.myapplication1.data.tmdb

import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suggested for you: the genres that come up most across the titles the viewer engaged
 * with in a section, filled with titles from those genres that are not in the history yet.
 */
object Suggestions {

    private const val GENRES_USED = 3
    private const val HISTORY_DEPTH = 12
    private const val ROW_LIMIT = 20

    suspend fun forSection(
        section: CatalogSection,
        history: List<MediaItem>,
        engaged: Set<String>,
    ): List<MediaItem> = withContext(Dispatchers.Default) {
        suggest(section, history, engaged)
    }

    private suspend fun suggest(
        section: CatalogSection,
        history: List<MediaItem>,
        engaged: Set<String>,
    ): List<MediaItem> {
        // Live TV has no genre rows to suggest from.
        if (section == CatalogSection.LiveTv) return emptyList()

        // The seeds: titles from this section's history that the viewer engaged with.
        val seeds = LibraryStore.historyIn(history, section)
            .filter { it.id in engaged }
            .take(HISTORY_DEPTH)
        if (seeds.isEmpty()) return emptyList()

        // Prefer the line's own copy of each seed where it has one.
        val inLine = onTheLine()
        val seedItems = seeds.map { inLine[it.id] ?: it }

        val votes = LinkedHashMap<Genre, Int>()
        for (seed in seedItems) for (genre in genresOf(seed)) votes[genre] = (votes[genre] ?: 0) + 1
        // The sort is stable, so genres with equal votes keep the order the seeds first produced
        // them in.
        val top = votes.entries.sortedByDescending { it.value }.take(GENRES_USED).map { it.key }
        if (top.isEmpty()) return emptyList()

        // Leave out anything already in the history.
        val watchedIds = history
            .filter { it.kind != MediaKind.Live }
            .mapTo(HashSet()) { it.id }

        val rows = top.map { genre ->
            val page = GenreDirectory.titlesOf(genre)
            val all = if (section == CatalogSection.Series) page.series else page.movies
            all.filterNot { it.id in watchedIds }
        }
        // Titles in the seeds' language first, then the rest, each interleaved across genres.
        val ar = seedItems.count { GenreDirectory.isArabic(it) }
        // Ties go to Arabic: with 3 Arabic seeds out of 6, 6 >= 6 and Arabic titles lead the rail.
        // With 5 seeds, 3 must be Arabic.
        val preferArabic = ar * 2 >= seedItems.size
        val split = rows.map { it.partition { row -> GenreDirectory.isArabic(row) == preferArabic } }
        return (interleave(split.map { it.first }) + interleave(split.map { it.second })).take(ROW_LIMIT)
    }

    /** Every movie and series on the line, by id. */
    private suspend fun onTheLine(): Map<String, MediaItem> =
        (LineIndex.itemsIn(CatalogSection.Movies) + LineIndex.itemsIn(CatalogSection.Series))
            .associateBy { it.id }

    /** A seed's panel genres if it has any; otherwise TMDB's genres, then its recommendations' genres. */
    private suspend fun genresOf(item: MediaItem): List<Genre> {
        val direct = Genre.entries.filter { it.matchesPanelGenre(item.genre) }
        if (direct.isNotEmpty()) return direct
        val ids = TmdbFacts.of(item)?.genreIds.orEmpty()
        val mapped = ids.mapNotNull { id -> Genre.entries.firstOrNull { it.tmdbId == id } }
        if (mapped.isNotEmpty()) return mapped
        // Neither the panel nor TMDB gave a genre: use the genres of TMDB's recommendations.
        return likeThis(item)
    }

    /** Top genres of TMDB's recommendations for a title, cached by kind and TMDB id. */
    private val resembles = ConcurrentHashMap<String, List<Genre>>()

    private suspend fun likeThis(item: MediaItem): List<Genre> {
        val id = item.tmdbId ?: return emptyList()
        val series = item.kind == MediaKind.Series
        // TMDB movie ids and TV ids are separate numbering spaces, so the kind is part of the key.
        val key = "${if (series) "tv" else "movie"}-$id"
        resembles[key]?.let { remembered -> return remembered }
        val api = CastDirectory.api() ?: return emptyList()
        val details = runCatching {
            api.recommendationGenres(id, series, CastDirectory.language())
        }.getOrDefault(emptyList())
        val top = details
            .mapNotNull { genreId -> Genre.entries.firstOrNull { it.tmdbId == genreId } }
            .groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }
            .take(2)
            .map { it.key }
        // An empty list is stored too, including one from a failed call, so that title is not
        // asked again while this object lives.
        resembles[key] = top
        return top
    }

    /** Round-robin between the genre rows, so one strong genre doesn't open the whole rail. */
    internal fun interleave(lists: List<List<MediaItem>>): List<MediaItem> {
        val out = LinkedHashMap<String, MediaItem>()
        val longest = lists.maxOfOrNull { it.size } ?: 0
        for (i in 0 until longest) {
            // A title found under several genres keeps only its first, earliest slot.
            for (list in lists) list.getOrNull(i)?.let { out.putIfAbsent(it.id, it) }
            // The check runs only after a full round, so the result can pass ROW_LIMIT by up to
            // one round; the caller trims it.
            if (out.size >= ROW_LIMIT) break
        }
        return out.values.toList()
    }
}
