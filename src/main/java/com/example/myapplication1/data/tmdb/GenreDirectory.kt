package com.example.myapplication1.data.tmdb

import android.util.Log
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.MediaItem
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

// -----------------------------------------------------------------------------
// Shared matching
// -----------------------------------------------------------------------------

private val NORMALISED_TERMS: Map<Genre, List<String>> by lazy {
    // Terms are normalised once, on first use, so matching does not redo it on every call.
    Genre.entries.associateWith { g -> g.terms.map(::normaliseGenreText) }
}

/**
 * Does this genre cover the panel's own [panelGenre] word?
 *
 * True when any of the genre's normalised terms occurs in the normalised
 * [panelGenre].
 */
fun Genre.matchesPanelGenre(panelGenre: String?): Boolean {
    if (panelGenre == null) return false
    val hay = normaliseGenreText(panelGenre)
    if (hay.isBlank()) return false
    val terms = NORMALISED_TERMS.getValue(this)
    if (terms.isEmpty()) return false
    // This is plain substring containment, unlike name matching, so a term also matches inside a
    // longer word.
    return terms.any { it in hay }
}

private val GENRE_DIACRITICS = Regex("[\\u064B-\\u0652\\u0640]")
/**
 * Runs collapse to one space: "Action / Adventure" becomes "action adventure".
 */
private val GENRE_SEPARATORS = Regex("[\\s/,،|\\-_]+")

/**
 * Collapse everything about a string except which words it contains:
 * lowercases, strips Arabic diacritics and tatweel, unifies alef forms,
 * ى→ي and ة→ه, and turns separator runs into single spaces.
 */
fun normaliseGenreText(raw: String): String =
    raw.lowercase()
        .replace(GENRE_DIACRITICS, "")   // tashkeel + tatweel
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
        .replace('ى', 'ي').replace('ة', 'ه')
        .replace(GENRE_SEPARATORS, " ").trim()

@JvmName("normalisedGenreText")
fun String.normaliseGenreText(): String = normaliseGenreText(this)

/**
 * Which titles on the line are drama, which are comedy.
 *
 * Titles come from TMDB's discover for a genre (or a TV keyword), and each one is looked up again
 * in the line's own listing so only titles that are actually here are kept.
 *
 * The line's own panel groups are used when TMDB has nothing to go on or finds nothing.
 */
object GenreDirectory {

    private const val ARABIC = "ar"
    private const val TAG = "MoodGenres"

    /** Ids of titles that TMDB gives as originally Arabic. */
    private val arabic: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun isArabic(item: MediaItem): Boolean = item.id in arabic

    private val cache = ConcurrentHashMap<Genre, GenreResults>()

    /** TV keyword ids found for genres, cached along with which genres have been asked about. */
    private val keywords = ConcurrentHashMap<Genre, Int>()
    private val keywordsAsked: MutableSet<Genre> = ConcurrentHashMap.newKeySet()

    /** Follows whether the cast directory is enabled. */
    val moviesAvailable: Boolean get() = CastDirectory.enabled

    /** What the user meant, if it clearly named a genre. */
    fun match(query: String): Genre? {
        val q = query.normaliseGenreText()
        // Shorter queries never match. Prefixes are compared both ways, and the first genre in
        // declaration order wins.
        if (q.length < 3) return null
        return Genre.entries.firstOrNull { genre ->
            genre.terms.any { term ->
                term.normaliseGenreText().startsWith(q) || q.startsWith(term.normaliseGenreText())
            } || genre.label.normaliseGenreText().startsWith(q)
                || genre.arabicLabel.normaliseGenreText().startsWith(q)
        }
    }

    /**
     * The titles for a genre, split into movies and series, cached per genre.
     */
    suspend fun titlesOf(genre: Genre): GenreResults {
        // Two first calls for the same genre at once may both fetch; the later result replaces the
        // earlier.
        cache[genre]?.let { return it }

        return withContext(Dispatchers.Default) {
            coroutineScope {
                val movies = async { titlesIn(genre, series = false) }
                val series = async { titlesIn(genre, series = true) }
                GenreResults(movies = movies.await(), series = series.await())
            }
        }.also { cache[genre] = it }
    }

    private suspend fun titlesIn(genre: Genre, series: Boolean): List<MediaItem> {
        val api = CastDirectory.api()
            // No TMDB to ask: fall back to the line's own panels.
            ?: return fromPanel(genre, series)

        val tmdbGenre = if (series) genre.tmdbSeriesId else genre.tmdbId

        // A series genre without a TV genre id falls back to a TV keyword.
        val keyword = if (series && tmdbGenre == null) keywordFor(api, genre) else null

        if (tmdbGenre == null && keyword == null) return fromPanel(genre, series)

        // Arabic and everything else are asked for separately, at the same time.
        val (arabicTitles, otherTitles) = coroutineScope {
            val a = async { read(api, tmdbGenre, keyword, series, madeInArabic = true) }
            val f = async { read(api, tmdbGenre, keyword, series, madeInArabic = false) }
            a.await() to f.await()
        }

        Log.i(TAG, "${genre.label} ${if (series) "series" else "movies"}: " +
            "${arabicTitles.size} Arabic, ${otherTitles.size} foreign on the line")

        val seen = HashSet<String>()
        // Arabic titles come first, so they win on a duplicate id. Each pass keeps up to
        // RESULT_LIMIT, so the merged list can hold up to twice that.
        return (arabicTitles + otherTitles).filter { seen.add(it.id) }.ifEmpty { fromPanel(genre, series) }
    }

    /** What the line's own panels say about a genre - used when TMDB has nothing to go on or found nothing. */
    private suspend fun fromPanel(genre: Genre, series: Boolean): List<MediaItem> {
        val section = if (series) CatalogSection.Series else CatalogSection.Movies
        // A failed catalog call counts as no panels.
        val categories = runCatching {
            Catalogs.getService().catalog(section, Catalogs.SUBSCRIBER).categories
        }.getOrDefault(emptyList())

        val found = linkedMapOf<String, MediaItem>()
        // Either the panel's title or an item's own `genre` field can name the genre.
        categories.forEach { category ->
            val sayItsThis = genre.matchesPanelGenre(category.title)
            category.items.forEach { item ->
                if (sayItsThis || genre.matchesPanelGenre(item.genre)) found.putIfAbsent(item.id, item)
            }
        }
        Log.i(TAG, "${genre.label} ${if (series) "series" else "movies"}: " +
            "${found.size} off the panels' own words")
        return found.values.take(RESULT_LIMIT)
    }

    private suspend fun keywordFor(api: TmdbApi, genre: Genre): Int? {
        val word = genre.tvKeyword ?: return null
        // Misses are remembered too, so a keyword TMDB doesn't know, or a failed lookup, is not
        // asked again. clear() leaves these in place. A cancelled caller remembers nothing.
        if (genre in keywordsAsked) return keywords[genre]
        val id = runCatching { api.keywordId(word) }.getOrFallback { null }
        keywordsAsked += genre
        if (id != null) keywords[genre] = id
        Log.i(TAG, "${genre.label}: keyword \"$word\" is ${id ?: "unknown to TMDB"}")
        return id
    }

    private suspend fun read(
        api: TmdbApi,
        tmdbGenre: Int?,
        keyword: Int?,
        series: Boolean,
        madeInArabic: Boolean,
    ): List<MediaItem> {
        val found = linkedMapOf<String, MediaItem>()
        // The Arabic pass asks TMDB for Arabic originals; the other pass is filtered per title below.
        val language = if (madeInArabic) ARABIC else null

        // Pages are read in batches, stopping once a whole batch comes back empty or enough is found.
        for (batch in 1..DISCOVER_PAGES step PAGE_BATCH) {
            val pages = coroutineScope {
                (batch..(batch + PAGE_BATCH - 1).coerceAtMost(DISCOVER_PAGES)).map { page ->
                    async {
                        runCatching {
                            when {
                                // Movies reach here only with a TMDB genre id: the keyword is
                                // looked up only for series, and a missing genre id with no
                                // keyword already returned to the panels.
                                !series -> api.discoverMovies(tmdbGenre!!, page, CastDirectory.language(), language)
                                tmdbGenre != null -> api.discoverSeries(tmdbGenre, page, CastDirectory.language(), language)
                                else -> api.discoverSeriesByKeyword(keyword!!, page, CastDirectory.language(), language)
                            }
                        }.getOrDefault(emptyList())
                    }
                }.awaitAll()
            }

            pages.flatten().forEach { hit ->
                // Only titles in the language this pass is for.
                val rightLanguage = hit.originalLanguage == ARABIC == madeInArabic
                if (!rightLanguage) return@forEach

                // Found on the line by TMDB id, then by title, then by original title.
                val item = LineIndex.byTmdbId(hit.id, series)
                    ?: LineIndex.byTitle(hit.name, series, hit.year)
                    ?: LineIndex.byTitle(hit.originalName, series, hit.year)
                if (item != null) {
                    // isArabic only knows titles found by a finished Arabic pass, for any genre.
                    if (madeInArabic) arabic += item.id
                    found.putIfAbsent(item.id, item)
                }
            }

            // A failed page counts as empty, so a batch of nothing but failures also ends the
            // reading.
            val morePages = pages.any { it.isNotEmpty() }
            if (found.size >= RESULT_LIMIT || !morePages) break
        }

        return found.values.take(RESULT_LIMIT)
    }

    private const val DISCOVER_PAGES = 40
    private const val PAGE_BATCH = 8

    /** The most titles kept per genre and format. */
    private const val RESULT_LIMIT = 200

    fun clear() {
        cache.clear()
        // Keyword lookups are not cleared, so they survive this.
        arabic.clear()
    }
}
