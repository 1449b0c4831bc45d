package com.example.myapplication1.data.tmdb

import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Cast + works — the people layer in front of TMDB.
 *
 * It holds no media library of its own: [LineIndex] is asked to match
 * TMDB credits against the titles that are here.
 */
object CastDirectory {

    /** Switch for the whole cast layer: off leaves cast data unreachable. */
    val enabled: Boolean get() = ShowCast

    private val ShowCast = true

    private val tmdb = TmdbApi()

    internal fun api(): TmdbApi? = tmdb

    /** The phone locale's language, `en` when it is blank. */
    internal fun language(): String =
        Locale.getDefault().language.ifBlank { "en" }

    private val castCache = ConcurrentHashMap<String, List<CastMember>>()
    private val creditsCache = ConcurrentHashMap<Int, List<PersonCredit>>()
    private val peopleCache = ConcurrentHashMap<Int, CastMember>()

    /** Outcome of [findWork] per normalised name, misses included. */
    private val workCache = ConcurrentHashMap<String, WorkMatch>()

    /**
     * A wrapper keeps a cached miss (null work) apart from a name never looked up, since
     * ConcurrentHashMap cannot hold null values.
     */
    private data class WorkMatch(val work: PersonWork?)

    /**
     * Looking a name up means a person search plus one credits call per
     * candidate tried; past this many candidates the search stops.
     */
    private const val CANDIDATES_TRIED = 4

    /** Shorter normalised names are not looked up. */
    private const val MIN_NAME_LENGTH = 3

    /** Arabic script block. */
    private val ARABIC_RANGE = '\u0600'..'\u06ff'

    /** The language a name is searched in: names with Arabic script look up
     * in Arabic, everything else in the phone's own language. */
    private fun languageForName(query: String): String =
        if (query.any { it in ARABIC_RANGE }) "ar" else language()

    suspend fun castOf(item: MediaItem): List<CastMember> {
        if (!enabled) return emptyList()
        val id = TitleIds.of(item) ?: return emptyList()
        val series = item.kind == MediaKind.Series
        // Movie and series ids share one number space, so the prefix keeps a movie and a series
        // with the same id apart.
        val key = "${if (series) "tv" else "movie"}-$id"
        castCache[key]?.let { return it }
        val api = api() ?: return emptyList()
        // A failed call is cached as an empty cast and stays that way until clear(); a cancelled
        // caller caches nothing.
        val cast = runCatching { api.cast(id, series, language()) }.getOrFallback { emptyList() }
        castCache[key] = cast
        return cast
    }

    suspend fun person(personId: Int): CastMember? {
        peopleCache[personId]?.let { return it }
        // A null person is not cached, so a later call asks the API again.
        val person = api()?.person(personId, language()) ?: return null
        peopleCache[personId] = person
        return person
    }

    /**
     * Everything [personId] appears in that the library holds. Credits are
     * fetched in the phone's language and in English, then matched against
     * [LineIndex].
     */
    suspend fun titlesOf(personId: Int): List<CastTitle> {
        if (!enabled) return emptyList()
        val api = api() ?: return emptyList()
        val credits = creditsCache[personId] ?: run {
            // One credits fetch per distinct language; failures count as empty.
            val all = listOf(language(), "en").distinct().flatMap { language ->
                runCatching { api.credits(personId, language) }.getOrFallback { emptyList() }
            }
            // If another caller stored credits first, theirs are kept and returned, so both
            // callers see one list. Empty results are cached too, so a person with no credits is
            // not fetched again until clear().
            creditsCache.putIfAbsent(personId, all) ?: all
        }.ifEmpty { return emptyList() }

        // A missing or unreadable year counts as 0, so among equal orders, 2020 comes before 2010
        // and undated credits come last.
        return credits
            .mapNotNull { c ->
                // Catalogue ids match exactly; failing that, the credit's title.
                val item = LineIndex.byTmdbId(c.tmdbId, c.isSeries)
                    ?: LineIndex.byTitle(c.title, c.isSeries)
                    // The original title is the backstop for localised credits.
                    ?: c.originalTitle?.let { LineIndex.byTitle(it, c.isSeries) }
                item?.let { CastTitle(it, c) }
            }
            .distinctBy { it.item.id }
            // Credit order first, then newest year first.
            .sortedWith(compareBy({ it.credit.order }, { -(it.credit.year?.toIntOrNull() ?: 0) }))
    }

    /**
     * Resolves a name to a person with works in the library: the search
     * results that carry the name are tried in order, and the first with any
     * titles here is the answer.
     *
     * `null` when the name is too short, nobody matches it, or no candidate
     * has works in the library.
     */
    suspend fun findWork(name: String): PersonWork? {
        if (!enabled) return null
        val normalised = name.normaliseGenreText()
        if (normalised.length < MIN_NAME_LENGTH) return null

        workCache[normalised]?.let { return it.work }

        // The raw name goes to the search; matching below uses the normalised form.
        val people = api()?.let { runCatching { it.searchPeople(name, languageForName(name)) }.getOrFallback { emptyList() } }
            ?: emptyList()
        val candidates = people
            .filter { it.isCalled(normalised) }
            .take(CANDIDATES_TRIED)
        var work: PersonWork? = null
        // Candidates keep the search order; the first with titles here wins.
        for (candidate in candidates) {
            // Each candidate costs up to two credits calls, so a lookup makes at most one search
            // plus eight credits calls.
            val titles = titlesOf(candidate.id)
            if (titles.isNotEmpty()) {
                work = PersonWork(candidate, titles)
                break
            }
        }
        // Misses are cached too, so a name is searched only once.
        workCache[normalised] = WorkMatch(work)
        return work
    }

    /**
     * The shared title and facts caches are reset as well.
     */
    fun clear() {
        castCache.clear()
        creditsCache.clear()
        peopleCache.clear()
        workCache.clear()
        TmdbFacts.clear()
        LineIndex.clear()
    }
}

/**
 * True when the TMDB display name [full] names the person we searched for
 * (this string, the needle).
 *
 * [full] is normalised with [normaliseGenreText] so diacritics, alef forms
 * and the ة/ه swap do not break a real match.
 *
 * Whole-word containment, never a substring: "ram" must not match "Rama".
 */
internal fun String.namesThePerson(full: String): Boolean {
    // Only [full] is normalised here. The needle is compared as given, so it must already be
    // normalised. A blank needle never matches.
    val hit = normaliseGenreText(full)
    if (hit.isBlank()) return false
    if (hit == this) return true
    // The credit is longer than the needle: the needle is its first or last word(s).
    if (hit.startsWith("$this ")) return true
    if (hit.endsWith(" $this")) return true
    // The needle is longer than the credit and starts with it.
    return startsWith("$hit ")
}

/**
 * True when this credit belongs to the performer we looked up.
 *
 * Either [CastMember.name] or [CastMember.originalName] matching is enough.
 */
internal fun CastMember.isCalled(needle: String): Boolean =
    needle.namesThePerson(name) ||
        originalName?.let(needle::namesThePerson) == true
