package com.example.myapplication1.data.tmdb

import android.util.Log
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.SettingsStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONObject

/**
 * Finds each title's TMDB number, so its cast can be looked up.
 *
 * The number is found by searching on the cleaned title, the way a search box
 * would: type the name and take the result.
 *
 * The answer, including "not found", is remembered on disk, so a title is
 * looked up once rather than on every call.
 */
object TitleIds {

    private const val TAG = "MoodTitleIds"
    private const val FILE = "tmdb-ids.json"

    // "not found" is remembered as 0, so an unmatchable title is not retried.
    private const val NONE = 0

    // What a panel title carries that is not part of the title: the year in a
    // bracket, the language tags, the channel initials and the separator
    // after them, the season. Strip these and "Heat (1995)" and "Heat" meet.
    private val NOISE = listOf(
        // a year in square brackets or parentheses
        Regex("""[\[(]\s*(19|20)\d{2}\s*[\])]"""),
        Regex("""\s*\[[^\]]*\]"""),
        Regex("""\s*[\[(]?\s*(مدبلجة|مترجمة|مدبلج|مترجم|كامل|جودة عالية)\s*[\])]?"""),
        Regex("""\s*(الموسم|الجزء|موسم|جزء)\s+[^\s]+"""),
        Regex("""\s*\bS\d{1,2}(E\d{1,3})?\b""", RegexOption.IGNORE_CASE),
        Regex("""\s*\b(season|part)\s+\d{1,2}\b""", RegexOption.IGNORE_CASE),
        Regex("""\s*\b(4k|uhd|fhd|hd|sd|web-?dl|webrip|bluray|hdcam|hdts|cam|dvdrip|x264|x265|hevc)\b""", RegexOption.IGNORE_CASE),
        // channel initials in front of the title — "OSN - name"
        Regex("""^\s*[A-Z]{2,8}\s*[-|:]\s*"""),
    )

    private val WHITESPACE = Regex("""\s+""")

    /**
     * Keyed as in `of`; the value is the TMDB number or NONE.
     */
    private val known = ConcurrentHashMap<String, Int>()

    // Set while answers are still waiting to be written out.
    private var dirty = false

    // Guards loading and saving the remembered answers.
    private val lock = Mutex()
    private var loaded = false

    suspend fun of(item: MediaItem): Int? {
        // An id the item already carries is returned as is and is not remembered.
        item.tmdbId?.let { return it }
        if (!CastDirectory.enabled) return null
        val title = cleaned(item.title)
        if (title.length < 2) return null
        val series = item.kind == MediaKind.Series
        // only a plausible year is used
        val year = item.year?.takeIf { it in 1900..2100 }?.toString()
        val kind = if (series) "tv" else "movie"
        // Kind and year are part of the key, so a movie and a series of one name, or two years,
        // are kept apart: "movie|Heat|1995", or "movie|Heat|" when there is no usable year.
        val key = "$kind|$title|${year.orEmpty()}"
        load()
        // A remembered 0 answers null without searching again.
        known[key]?.let { return it.takeIf { id -> id != NONE } }
        val api = CastDirectory.api() ?: return null
        val language = CastDirectory.language()

        val found = year?.let { runCatching { api.searchTitle(title, it, series, language) }.getOrNull() }
            ?.takeIf { it.agrees(year) }
            // when the search with the year finds nothing that agrees, search on
            // the name alone
            ?: runCatching { api.searchTitle(title, null, series, language) }.getOrElse { return null }
        // A search that throws answers null and is not remembered, so the title is asked again later.
        val id = found?.id ?: NONE
        known[key] = id
        dirty = true
        save()
        Log.i(TAG, "$title (${year ?: "no year"}) -> ${if (id == NONE) "nothing" else id}")
        return id.takeIf { it != NONE }
    }

    // A match counts only if its year is within one of the item's; a missing or
    // unreadable year on either side counts as agreeing.
    private fun TitleMatch.agrees(year: String?): Boolean {
        val theirs = year?.toIntOrNull() ?: return true
        val ours = this.year?.toIntOrNull() ?: return true
        // With an item year of 1995, a match from 1996 agrees and one from 1997 does not.
        return kotlin.math.abs(ours - theirs) <= 1
    }

    /**
     * Strips a panel title down to something a search can find.
     */
    fun cleaned(title: String): String {
        var t = title
        // Each piece becomes a space rather than nothing, so the words on either side stay apart;
        // "OSN - Heat (1995) [HD]" comes out as "Heat".
        NOISE.forEach { t = t.replace(it, " ") }
        return t.replace(WHITESPACE, " ").trim(' ', '-', '–', '·', ':', '|')
    }

    private fun file(): File? = SettingsStore.filesDir()?.let { File(it, FILE) }

    private suspend fun load() {
        if (loaded) return
        lock.withLock {
        // Checked again under the lock, since another caller may have finished loading while this
        // one waited.
        if (loaded) return
        // Set before reading, so a missing or unreadable file is not read again on later calls.
        loaded = true
        val text = runCatching { file()?.takeIf { it.isFile }?.readText() }.getOrNull() ?: return
        runCatching {
            val o = JSONObject(text)
            for (k in o.keys()) known[k] = o.optInt(k, NONE)
        }
        Log.i(TAG, "${known.size} titles already matched")
        }
    }

    /**
     * Writes the remembered answers out, if any changed since the last write.
     */
    private suspend fun save() {
        lock.withLock {
        // A call with nothing changed writes nothing.
        if (!dirty) return
        dirty = false
        val o = JSONObject()
        known.forEach { (k, v) -> o.put(k, v) }
        runCatching { file()?.writeText(o.toString()) }
        }
    }

    fun forget() {
        known.clear()
        loaded = false
        dirty = false
        runCatching { file()?.delete() }
    }
}
