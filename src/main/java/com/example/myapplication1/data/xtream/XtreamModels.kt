package com.example.myapplication1.data.xtream

import android.util.Base64
import java.io.DataInputStream
import java.io.DataOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON / binary parsing for the Xtream domain ([XtreamAccount], [XtreamCategory],
 * [XtreamLiveStream], [XtreamEpgEntry], [XtreamTitleInfo]).
 *
 * Panels are wildly inconsistent about types and key casing, so every access goes
 * through [str]/[int_]/[long_] which coerce JSON strings, numbers and booleans
 * uniformly, keeping that tolerance in one place.
 */

// One lazy shared EPG time formatter (UTC) rather than a new one per row.
private val epgFormat by lazy {
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}

// Four-digit year from 1900 to 2099.
private val YEAR = Regex("(?:19|20)\\d{2}")

// ---- Lenient JSON field access: panels return the same field as string/int/bool ----

fun JSONObject.str(vararg keys: String): String? {
    for (key in keys) {
        // Missing keys and JSON null are skipped before optString. A literal "null" string or
        // blank text also counts as absent, so the next key in the list is tried. The first usable
        // key wins.
        if (!has(key) || isNull(key)) continue
        val value = optString(key).trim()
        if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) return value
    }
    return null
}

/**
 * Decimal text is truncated, not rounded: "12.7" gives 12 and "-3.9" gives -3. Non-numeric text or
 * a value out of Int range gives null.
 */
fun JSONObject.int_(vararg keys: String): Int? = str(*keys)?.substringBefore('.')?.toIntOrNull()

fun JSONObject.long_(vararg keys: String): Long? = str(*keys)?.substringBefore('.')?.toLongOrNull()

/**
 * Only "1", "true" and "yes" (any case) are true. A missing key, "0" or any other text is false.
 */
fun JSONObject.bool(vararg keys: String): Boolean = when (str(*keys)?.lowercase(Locale.ROOT)) {
    "1", "true", "yes" -> true
    else -> false
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** Account state from the `user_info` object (or the bare user object): expiry, trial, connection limit. */
fun parseAccount(root: JSONObject): XtreamAccount {
    // Some responses send the user fields at top level, so the root itself is read when user_info
    // is absent.
    val user = root.optJSONObject("user_info") ?: root
    val server = root.optJSONObject("server_info")
    return XtreamAccount(
        username = user.str("username").orEmpty(),
        status = user.str("status").orEmpty().ifBlank { "Unknown" },
        expiresAtSeconds = user.long_("exp_date"),
        isTrial = user.bool("is_trial"),
        activeConnections = user.int_("active_cons") ?: 0,
        maxConnections = user.int_("max_connections") ?: 0,
        serverTimezone = server?.str("timezone"),
    )
}

fun parseCategory(o: JSONObject): XtreamCategory? = XtreamCategory(
    id = o.str("category_id") ?: return null,
    name = o.str("category_name") ?: return null,
)

fun parseLiveStream(o: JSONObject): XtreamLiveStream? = XtreamLiveStream(
    streamId = o.int_("stream_id") ?: return null,
    name = o.str("name") ?: "Channel ${o.int_("stream_id")}",
    icon = o.str("stream_icon"),
    categoryId = o.str("category_id"),
    epgChannelId = o.str("epg_channel_id"),
    number = o.int_("num") ?: 0,
)

/**
 * One EPG row. Prefers Unix timestamps (`start_timestamp`/`stop_timestamp`) and falls back
 * to the `"yyyy-MM-dd HH:mm:ss"` strings some panels send instead. Title and description
 * arrive base64-encoded, so they're decoded here.
 */
fun parseEpgEntry(o: JSONObject): XtreamEpgEntry? {
    // Timestamps arrive in seconds and are scaled to milliseconds, so 1700000000 becomes
    // 1700000000000. The string forms are read as UTC.
    val start = o.long_("start_timestamp")?.times(1000L) ?: o.str("start")?.let(::epgTimeMs) ?: return null
    val stop = o.long_("stop_timestamp")?.times(1000L) ?: o.str("end", "stop")?.let(::epgTimeMs) ?: return null
    // Entries with zero or negative length are dropped, so stop must be strictly after start.
    if (stop <= start) return null
    return XtreamEpgEntry(
        title = decodedText(o.str("title")).ifBlank { "No information" },
        description = decodedText(o.str("description")).takeIf { it.isNotBlank() },
        startMs = start,
        endMs = stop,
    )
}

private fun epgTimeMs(raw: String): Long? = runCatching { epgFormat.parse(raw)?.time }.getOrNull()

// Panels return EPG title/description base64-encoded, but content that can't be decoded into valid
// text (plain strings, or binary payloads) must fall back to the raw value without throwing.
fun decodedText(raw: String?): String {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return ""
    val decoded = runCatching {
        String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
    }.getOrNull()
    return when {
        decoded == null -> value   // not valid base64 — show the raw text
        decoded.isBlank() -> value  // decoded to nothing — keep the original
        // Valid base64 that decodes to binary (control chars, invalid UTF-8) is not text; show the raw value.
        decoded.any { it.isISOControl() && it != '\n' && it != '\t' } -> value
        decoded.any { it == '\uFFFD' } -> value
        else -> decoded
    }
}

fun parseVodStream(o: JSONObject): XtreamVodStream? = XtreamVodStream(
    streamId = o.int_("stream_id") ?: return null,
    name = o.str("name", "title") ?: "Movie ${o.int_("stream_id")}",
    icon = o.str("stream_icon", "cover", "movie_image"),
    categoryId = o.str("category_id"),
    containerExtension = o.str("container_extension") ?: "mp4",
    rating = o.str("rating"),
    releaseDate = o.str("year", "release_date", "releaseDate"),
    addedSeconds = o.long_("added"),
    tmdbId = o.int_("tmdb_id", "tmdb")?.takeIf { it > 0 },
)

fun parseSeries(o: JSONObject): XtreamSeries? = XtreamSeries(
    seriesId = o.int_("series_id") ?: return null,
    name = o.str("name", "title") ?: "Series ${o.int_("series_id")}",
    cover = o.str("cover", "stream_icon"),
    categoryId = o.str("category_id"),
    plot = o.str("plot", "description"),
    genre = o.str("genre"),
    releaseDate = o.str("releaseDate", "release_date"),
    rating = o.str("rating"),
    lastModifiedSeconds = o.long_("last_modified"),
    tmdbId = o.int_("tmdb_id", "tmdb")?.takeIf { it > 0 },
)

// Builds the detail metadata from an info object. Used for VOD and, as the base,
// for the per-show metadata of a series.
fun parseTitleInfo(info: JSONObject): XtreamTitleInfo = XtreamTitleInfo(
    name = info.str("name", "title", "o_name"),
    plot = info.str("plot", "description", "overview"),
    cast = info.str("cast", "actors"),
    director = info.str("director"),
    genre = info.str("genre", "genres"),
    releaseDate = info.str("releaseDate", "release_date", "releasedate"),
    rating = info.str("rating"),
    durationSeconds = info.int_("duration_secs")
        ?: info.int_("episode_run_time")?.times(60)
        ?: info.str("duration")?.let(::parseClock),
    cover = info.str("movie_image", "cover", "cover_big"),
    backdrop = info.optJSONArray("backdrop_path")
        ?.let { arr -> (0 until arr.length()).firstNotNullOfOrNull { arr.optString(it).ifBlank { null } } }
        ?: info.str("backdrop_path"),
    youtubeTrailer = info.str("youtube_trailer", "trailer"),
)

// Parses "h:mm:ss" or "m:ss" (or "hh:mm:ss") into seconds.
private fun parseClock(value: String): Int? {
    // Parts that are not numbers are dropped. So "1:02:03" gives 3723 and "5:30" gives 330, while
    // a single number or four parts gives null.
    val parts = value.split(':').mapNotNull { it.trim().toIntOrNull() }
    return when (parts.size) {
        2 -> parts[0] * 60 + parts[1]
        3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
        else -> null
    }
}

fun parseVodInfo(root: JSONObject): XtreamTitleInfo = parseTitleInfo(root.optJSONObject("info") ?: JSONObject())

fun parseSeriesInfo(seriesId: Int, root: JSONObject): XtreamSeriesInfo {
    val info = root.optJSONObject("info") ?: JSONObject()
    val episodes = mutableListOf<XtreamEpisode>()
    // Episodes are keyed by season number — but some panels wrap each season in its own
    // single-key object inside the array, and some return the bare episode array with no
    // season keys at all. Handle all three shapes.
    fun addEpisode(o: JSONObject, seasonKey: Int?) {
        val id = o.str("id") ?: return
        val episodeInfo = o.optJSONObject("info")
        // An explicit "season" field overrides the season its key names. If both are
        // missing, season 1 is used.
        val season = o.int_("season") ?: seasonKey ?: 1
        // Without episode_num, numbering counts episodes already added to the same season. The
        // result therefore depends on input order: the third such episode of season 2 gets 3.
        val number = o.int_("episode_num") ?: (episodes.count { it.season == season } + 1)
        episodes += XtreamEpisode(
            id = id,
            season = season,
            number = number,
            title = o.str("title") ?: "Episode $number",
            containerExtension = o.str("container_extension") ?: "mp4",
            image = episodeInfo?.str("movie_image", "cover_big", "cover", "still_path", "poster_path")
                ?: o.str("cover", "cover_big", "movie_image", "still_path"),
            plot = episodeInfo?.str("plot", "description"),
            durationSeconds = episodeInfo?.int_("duration_secs"),
        )
    }
    fun collect(array: JSONArray) {
        for (o in array.objects()) {
            // A bare episode has no season key, so its own season field or 1 is used.
            if (o.has("id")) { addEpisode(o, null); continue }
            // A wrapper like {"1": [ {episodes…} ]} — the key names the season.
            val keys = o.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Non-numeric season keys give null, and those episodes then fall back to their
                // own season field or 1.
                val season = key.toIntOrNull()
                o.optJSONArray(key)?.let { for (e in it.objects()) addEpisode(e, season) }
            }
        }
    }
    val episodesField = root.opt("episodes")
    when (episodesField) {
        is JSONObject -> episodesField.keys().forEach { key ->
            episodesField.optJSONArray(key)?.let { for (e in it.objects()) addEpisode(e, key.toIntOrNull()) }
        }
        is JSONArray -> collect(episodesField)
    }
    return XtreamSeriesInfo(
        seriesId = seriesId,
        info = parseTitleInfo(info),
        // Ordered by season, then episode number.
        episodes = episodes.sortedWith(compareBy({ it.season }, { it.number })),
    )
}

/** Extracts a 4-digit release year from any of the loose string fields providers hand back. */
fun yearIn(vararg values: String?): Int? {
    for (value in values) {
        // The first matching value wins: yearIn(null, "Released 2019-05-01") returns 2019.
        val match = YEAR.find(value.orEmpty()) ?: continue
        val year = match.value.toIntOrNull() ?: continue
        if (year in 1900..2099) return year
    }
    return null
}

// ---- Binary serialization ----

fun DataOutputStream.writeLiveStream(item: XtreamLiveStream) {
    writeInt(item.streamId); writeText(item.name); writeText(item.icon)
    writeText(item.categoryId); writeText(item.epgChannelId); writeInt(item.number)
}

/**
 * name is never written as null because every parser supplies a fallback, which is what makes the
 * `!!` here hold. A stream written with a null name would throw on read.
 */
fun DataInputStream.readLiveStream() = XtreamLiveStream(
    streamId = readInt(), name = readText()!!, icon = readText(),
    categoryId = readText(), epgChannelId = readText(), number = readInt(),
)

fun DataOutputStream.writeVodStream(item: XtreamVodStream) {
    writeInt(item.streamId); writeText(item.name); writeText(item.icon); writeText(item.categoryId)
    writeText(item.containerExtension); writeText(item.rating); writeText(item.releaseDate)
    // tmdbId is widened to Long only to reuse the nullable-long encoding. The read side narrows it
    // back with toInt().
    writeLongOrNull(item.addedSeconds); writeLongOrNull(item.tmdbId?.toLong())
}

/**
 * containerExtension always defaults to "mp4" when parsed, so the `!!` on it is relied on the same
 * way as name.
 */
fun DataInputStream.readVodStream() = XtreamVodStream(
    streamId = readInt(), name = readText()!!, icon = readText(), categoryId = readText(),
    containerExtension = readText()!!, rating = readText(), releaseDate = readText(),
    addedSeconds = readLongOrNull(), tmdbId = readLongOrNull()?.toInt(),
)

fun DataOutputStream.writeSeries(item: XtreamSeries) {
    writeInt(item.seriesId); writeText(item.name); writeText(item.cover); writeText(item.categoryId)
    writeText(item.plot); writeText(item.genre); writeText(item.releaseDate); writeText(item.rating)
    writeLongOrNull(item.lastModifiedSeconds); writeLongOrNull(item.tmdbId?.toLong())
}

fun DataInputStream.readSeries() = XtreamSeries(
    seriesId = readInt(), name = readText()!!, cover = readText(), categoryId = readText(),
    plot = readText(), genre = readText(), releaseDate = readText(), rating = readText(),
    lastModifiedSeconds = readLongOrNull(), tmdbId = readLongOrNull()?.toInt(),
)

/**
 * The write and read functions must list fields in the same order and types. Each text field is a
 * 4-byte length followed by UTF-8 bytes, with -1 marking null, so an empty string (length 0)
 * round-trips as "" and not as null.
 */
private fun DataOutputStream.writeText(value: String?) {
    if (value == null) { writeInt(-1); return }
    val bytes = value.toByteArray(Charsets.UTF_8)
    writeInt(bytes.size); write(bytes)
}

private fun DataInputStream.readText(): String? {
    val length = readInt()
    if (length < 0) return null
    val bytes = ByteArray(length)
    readFully(bytes)
    return String(bytes, Charsets.UTF_8)
}

private fun DataOutputStream.writeLongOrNull(value: Long?) {
    // The boolean flag comes first, and the long follows only when it is true. So null costs 1
    // byte and a value costs 9.
    writeBoolean(value != null); if (value != null) writeLong(value)
}

private fun DataInputStream.readLongOrNull(): Long? = if (readBoolean()) readLong() else null
