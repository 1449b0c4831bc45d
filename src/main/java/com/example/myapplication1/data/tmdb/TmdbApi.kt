package com.example.myapplication1.data.tmdb

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Client for the backend's TMDB endpoints. Responses are TMDB's own JSON, which is why the
 * parsers below read TMDB's field names directly.
 */
class TmdbApi {

    /** The title's cast, parsed by [parseCast] with its default limit. */
    public suspend fun cast(tmdbId: Int, series: Boolean, language: String): List<CastMember> {
        val url = "$BASE/${if (series) "tv" else "movie"}/$tmdbId/credits"
        return parseCast(get(url, mapOf("language" to language)))
    }

    /** The person's credits. Errors propagate to the caller. */
    public suspend fun credits(personId: Int, language: String): List<PersonCredit> =
        parseCredits(get("$BASE/person/$personId/credits", mapOf("language" to language)))

    /** People by name. */
    public suspend fun searchPeople(query: String, language: String): List<CastMember> {
        val json = get(
            "$BASE/search/person",
            mapOf("query" to query, "language" to language),
        )
        val results = json.optJSONArray("results") ?: return emptyList()
        return (0 until results.length()).mapNotNull { i ->
            val item = results.optJSONObject(i) ?: return@mapNotNull null
            // Entries without a positive id or a non-blank name are dropped, not replaced.
            val id = item.optInt("id").takeIf { it > 0 } ?: return@mapNotNull null
            val name = item.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            CastMember(
                id,
                name,
                item.optString("known_for_department").takeIf { it.isNotBlank() },
                item.optString("profile_path").takeIf { it.isNotBlank() && it != "null" }
                    ?.let { IMAGES + PROFILE_SIZE + it },
                // Only kept when it differs from the localized name.
                item.optString("original_name").takeIf { it.isNotBlank() && it != name },
            )
        }
    }

    /**
     * The first usable match for a title, searched as a movie or a series, optionally narrowed
     * by year. Null when nothing usable comes back.
     */
    public suspend fun searchTitle(title: String, year: String?, series: Boolean, language: String): TitleMatch? {
        val url = "$BASE/search/${if (series) "tv" else "movie"}"
        val json = get(
            url,
            buildMap {
                put("query", title)
                put("language", language)
                if (year != null) put("year", year)
            },
        )
        val results = json.optJSONArray("results") ?: return null
        // Takes the first entry with a positive id, even when its title is empty.
        return (0 until results.length()).firstNotNullOfOrNull { i ->
            val item = results.optJSONObject(i) ?: return@firstNotNullOfOrNull null
            val id = item.optInt("id").takeIf { it > 0 } ?: return@firstNotNullOfOrNull null
            TitleMatch(
                id,
                item.optString(if (series) "name" else "title"),
                item.optString(if (series) "original_name" else "original_title"),
                item.optString(if (series) "first_air_date" else "release_date").take(4).takeIf { it.length == 4 },
            )
        }
    }

    /**
     * One person. Throws only when the caller is cancelled: null when the request fails or the
     * person has no name.
     */
    public suspend fun person(personId: Int, language: String): CastMember? {
        // Any failure, including a TmdbException from a 404, ends as null.
        val json = runCatching { get("$BASE/person/$personId", mapOf("language" to language)) }
            .getOrFallback { return null }
        return CastMember(
            personId,
            json.optString("name").takeIf { it.isNotBlank() } ?: return null,
            json.optString("known_for_department").takeIf { it.isNotBlank() },
            json.optString("profile_path").takeIf { it.isNotBlank() && it != "null" }
                ?.let { IMAGES + PROFILE_SIZE + it },
        )
    }

    /**
     * Rating, trailer and genre ids of a single title. Network errors propagate.
     */
    public suspend fun facts(tmdbId: Int, series: Boolean): TitleFacts {
        val url = "$BASE/${if (series) "tv" else "movie"}/$tmdbId"
        val json = get(url, emptyMap())
        // Rounded to one decimal; a missing or zero score becomes null.
        val rating = json.optDouble("vote_average")
            .takeIf { !it.isNaN() && it > 0.0 }
            ?.let { Math.round(it * 10.0) / 10.0 }
        val genres = json.optJSONArray("genres")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.optInt("id")?.takeIf { id -> id > 0 } }
        }.orEmpty()
        val trailerUrl = json.optJSONObject("videos")?.optJSONArray("results")
            ?.let { bestTrailer(it) }
        return TitleFacts(rating, trailerUrl, genres)
    }

    /**
     * The YouTube video to link: trailers beat teasers, and official uploads beat the rest.
     */
    private fun bestTrailer(results: JSONArray): String? {
        val videos = (0 until results.length())
            .mapNotNull { results.optJSONObject(it) }
            .filter {
                it.optString("site").equals("YouTube", ignoreCase = true) &&
                    it.optString("key").isNotBlank() &&
                    it.optString("type") in TRAILER_TYPES
            }
        // Scores: official trailer 0, other trailer 1, official teaser 2, other teaser 3. On a tie
        // minByOrNull keeps the earliest entry, so result order breaks ties.
        val best = videos.minByOrNull { video ->
            val kindRank = if (video.optString("type") == "Trailer") 0 else 2
            val officialRank = if (video.optBoolean("official")) 0 else 1
            kindRank + officialRank
        } ?: return null
        return "https://www.youtube.com/watch?v=${best.optString("key")}"
    }

    /** Movies in a genre, optionally limited to an origin country. */
    suspend fun discoverMovies(genreId: Int, page: Int, language: String, origin: String? = null): List<TitleMatch> =
        discover("movie", genreId = genreId, keywordId = null, page, language, origin)

    /** The series twin of [discoverMovies]. */
    suspend fun discoverSeries(genreId: Int, page: Int, language: String, origin: String? = null): List<TitleMatch> =
        discover("tv", genreId = genreId, keywordId = null, page, language, origin)

    /** Series carrying a TMDB keyword instead of a genre. */
    suspend fun discoverSeriesByKeyword(keywordId: Int, page: Int, language: String, origin: String? = null): List<TitleMatch> =
        discover("tv", genreId = null, keywordId, page, language, origin)

    /**
     * The id of the keyword whose name matches [name], ignoring case; otherwise the first result's
     * id. Null when the search finds nothing usable.
     */
    suspend fun keywordId(name: String): Int? {
        val results = get("$BASE/search/keyword", mapOf("query" to name)).optJSONArray("results")
            ?: return null
        val hits = (0 until results.length()).mapNotNull { results.optJSONObject(it) }
        // An exact name match wins even when it is not first. Otherwise the first raw result is
        // used, and a missing or non-positive id there gives null.
        return (hits.firstOrNull { it.optString("name").equals(name, ignoreCase = true) }
            ?: results.optJSONObject(0))
            ?.optInt("id")?.takeIf { it > 0 }
    }

    private suspend fun discover(kind: String, genreId: Int?, keywordId: Int?, page: Int, language: String, origin: String?): List<TitleMatch> {
        val url = "$BASE/discover/$kind"
        val json = get(
            url,
            buildMap {
                // Neither filter is required; the discover wrappers pass exactly one of them.
                if (genreId != null) put("genre", genreId.toString())
                if (keywordId != null) put("keywords", keywordId.toString())
                put("page", page.toString())
                put("language", language)
                if (origin != null) put("origin", origin)
            },
        )
        val results = json.optJSONArray("results") ?: return emptyList()
        return (0 until results.length()).mapNotNull { i ->
            val item = results.optJSONObject(i) ?: return@mapNotNull null
            val id = item.optInt("id").takeIf { it > 0 } ?: return@mapNotNull null
            TitleMatch(
                id = id,
                name = item.optString(if (kind == "tv") "name" else "title"),
                originalName = item.optString(if (kind == "tv") "original_name" else "original_title"),
                year = item.optString(if (kind == "tv") "first_air_date" else "release_date").take(4).takeIf { it.length == 4 },
                originalLanguage = item.optString("original_language").takeIf { it.isNotBlank() },
            )
        }
    }

    /** The genre ids of every recommendation for a title, in result order. */
    suspend fun recommendationGenres(tmdbId: Int, series: Boolean, language: String): List<Int> {
        val url = "$BASE/${if (series) "tv" else "movie"}/$tmdbId/recommendations"
        val results = get(url, mapOf("language" to language)).optJSONArray("results") ?: return emptyList()
        // Genre ids are kept with duplicates, so a genre's count reflects how many recommendations
        // carry it.
        return (0 until results.length()).flatMap { i ->
            val ids = results.optJSONObject(i)?.optJSONArray("genre_ids") ?: return@flatMap emptyList()
            (0 until ids.length()).map { ids.optInt(it) }.filter { it > 0 }
        }
    }

    /** GET on the IO dispatcher; blank parameters are left out of the query. */
    private suspend fun get(url: String, extra: Map<String, String>): JSONObject = withContext(Dispatchers.IO) {
        // Blank values are dropped, so an empty language or year is omitted rather than sent as
        // "language=".
        val query = extra.filterValues { it.isNotBlank() }.entries
            .joinToString("&") { "${it.key}=${enc(it.value)}" }
        val full = if (query.isNotEmpty()) "$url?$query" else url
        // Logs the path without the query.
        Log.i(TAG, "GET " + url.removePrefix(BASE))
        val body = fetch(full)
        // Parse errors and top-level arrays or scalars all end in the same TmdbException.
        runCatching { JSONTokener(body).nextValue() }.getOrNull() as? JSONObject
            ?: throw TmdbException("TMDB returned something that isn't JSON.")
    }

    internal fun fetch(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Accept", "application/json")
        // With redirects off, a 3xx status is not followed; it lands in the non-2xx branch and
        // throws "HTTP 3xx".
        connection.instanceFollowRedirects = false
        try {
            val code = connection.responseCode
            // Any status outside 200..299 throws before the body is read, so callers only ever
            // parse a success body.
            if (code !in 200 until 300) {
                throw when (code) {
                    404 -> TmdbException("TMDB has nothing under that id.")
                    429 -> TmdbException("The backend is rate limiting; try again in a moment.")
                    else -> TmdbException("The backend answered with HTTP $code.")
                }
            }
            return BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                // Reads at most MAX_RESPONSE_CHARS and fails if the body is longer.
                val buffer = CharArray(MAX_RESPONSE_CHARS)
                var total = 0
                // read may return fewer chars than asked, so it loops until the buffer is full or
                // the stream ends.
                while (total < MAX_RESPONSE_CHARS) {
                    val read = reader.read(buffer, total, MAX_RESPONSE_CHARS - total)
                    if (read < 0) break
                    total += read
                }
                // A body of exactly MAX_RESPONSE_CHARS passes; one more readable char means the
                // body was cut, so it fails instead of handing a truncated document to the parser.
                if (total == MAX_RESPONSE_CHARS && reader.read() >= 0) {
                    throw TmdbException("TMDB answered with more than we asked for.")
                }
                String(buffer, 0, total)
            }
        } finally {
            // Runs on success and on every throw above.
            connection.disconnect()
        }
    }

    /**
     * URLEncoder produces form encoding, where a space becomes "+"; this turns it into %20, so
     * "star wars" becomes "star%20wars". A literal "+" in the input is already "%2B", so the
     * replace does not touch it.
     */
    internal fun enc(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    companion object {
        /** The backend's address; a run may point it elsewhere with -Dtmdb.url=... */
        private val BASE = System.getProperty("tmdb.url") ?: "https://api.backend.example/api/tmdb"
        const val CAST_LIMIT = 20
        private const val CONNECT_TIMEOUT_MS = 15000
        private const val IMAGES = "https://image.tmdb.org/t/p/"
        // 4 * 1024 * 1024 = 4,194,304 chars, allocated up front for every response.
        private const val MAX_RESPONSE_CHARS = 4 * 1024 * 1024
        private const val PROFILE_SIZE = "w185"
        private const val READ_TIMEOUT_MS = 20000
        private const val TAG = "MoodTmdb"
        private val TRAILER_TYPES = setOf("Trailer", "Teaser")
    }
}

/** The value, or [fallback]'s when the call failed; a cancelled caller's cancellation goes on up. */
internal inline fun <T> Result<T>.getOrFallback(fallback: () -> T): T =
    getOrElse { if (it is CancellationException) throw it else fallback() }

private const val TMDB_IMAGES = "https://image.tmdb.org/t/p/"
private const val TMDB_PROFILE_SIZE = "w185"

/** Projection of TMDB's cast array, one entry per person id, capped at [limit]. */
fun parseCast(json: JSONObject, limit: Int = TmdbApi.CAST_LIMIT): List<CastMember> {
    val arr = json.optJSONArray("cast") ?: return emptyList()
    return (0 until arr.length())
        .mapNotNull { arr.optJSONObject(it) }
        .mapNotNull { o ->
            val id = o.optInt("id").takeIf { it > 0 } ?: return@mapNotNull null
            val name = o.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            CastMember(
                id = id,
                name = name,
                role = o.optString("character").takeIf { it.isNotBlank() },
                photoUrl = o.optString("profile_path").takeIf { it.isNotBlank() && it != "null" }
                    ?.let { TMDB_IMAGES + TMDB_PROFILE_SIZE + it },
            )
        }
        .distinctBy { it.id }
        .take(limit)
}

/** A person's acting credits (TMDB's `cast`), each with TMDB's `order` kept. */
fun parseCredits(json: JSONObject): List<PersonCredit> {
    val arr = json.optJSONArray("cast") ?: return emptyList()
    return (0 until arr.length())
        .mapNotNull { arr.optJSONObject(it) }
        .mapNotNull { o ->
            val id = o.optInt("id").takeIf { it > 0 } ?: return@mapNotNull null
            // Anything other than "tv", including a missing media_type, is read as a movie.
            val isSeries = o.optString("media_type") == "tv"
            val title = o.optString(if (isSeries) "name" else "title").takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            val dated = o.optString(if (isSeries) "first_air_date" else "release_date")
            val local = o.optString(if (isSeries) "original_name" else "original_title")
                .takeIf { it.isNotBlank() && it != title }
            PersonCredit(
                tmdbId = id,
                title = title,
                // kept only when it differs from the shown title
                originalTitle = local,
                isSeries = isSeries,
                year = dated.takeIf { it.length >= 4 }?.take(4),
                role = o.optString("character").takeIf { it.isNotBlank() },
                order = o.optInt("order", Int.MAX_VALUE),
            )
        }
}
