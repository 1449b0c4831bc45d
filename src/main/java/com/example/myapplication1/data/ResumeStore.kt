package com.example.myapplication1.data

import android.content.Context
import android.content.SharedPreferences
import com.example.myapplication1.data.xtream.XtreamCredentials
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Where the user stopped watching, keyed by stream url, kept encrypted in
 * shared preferences.
 */
object ResumeStore {

    data class Mark(val positionMs: Long, val durationMs: Long, val updatedAt: Long)

    private const val PREFS = "mood_resume"
    private const val KEY_MARKS = "marks"

    /** Positions under this are not kept. */
    private const val MIN_RESUME_MS = 15_000L

    /** Near the end counts as done, so the mark is cleared and the next play starts at zero. */
    private const val FINISHED_FRACTION = 0.97
    private const val FINISHED_TAIL_MS = 90_000L

    /** Past this many marks the oldest are dropped. */
    private const val MARK_LIMIT = 200

    private val _marks = MutableStateFlow<Map<String, Mark>>(emptyMap())
    val marks: StateFlow<Map<String, Mark>> = _marks.asStateFlow()

    private var prefs: SharedPreferences? = null
    private var entries = LinkedHashMap<String, Mark>()

    fun bind(context: Context) {
        val store = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = store
        SecretBox.migrate(store, PREFS)
        entries = read(store)
        _marks.value = LinkedHashMap(entries)
    }

    fun positionFor(url: String): Long {
        return entries[url]?.positionMs ?: 0L
    }

    fun save(url: String, positionMs: Long, durationMs: Long) {
        if (url.isBlank()) return
        if (positionMs < MIN_RESUME_MS || isFinished(positionMs, durationMs)) {
            clear(url)
            return
        }
        // Re-inserting moves a replay to the back of the eviction order.
        entries.remove(url)
        entries[url] = Mark(positionMs, durationMs, System.currentTimeMillis())

        while (entries.size > MARK_LIMIT) {
            // Insertion order follows update order, so the first key is the least recently saved.
            entries.remove(entries.keys.first())
        }
        write()
    }

    fun clear(url: String) {
        if (entries.remove(url) != null) write()
    }

    /** The most recently updated of [urls] that has a mark, or null if none has. */
    fun mostRecentlyPlayed(urls: List<String>): String? {
        return urls
            .filter { it in entries }
            .maxByOrNull { entries.getValue(it).updatedAt }
    }

    fun forget(line: XtreamCredentials) {
        val kept = entries.filterKeys { !line.owns(it) }
        if (kept.size == entries.size) return
        entries = LinkedHashMap(kept)
        write()
    }

    /** Rewrites every key through [rehosted], saving only if some key changes. */
    fun rehost(from: String, to: String) {
        if (entries.keys.all { it.rehosted(from, to) == it }) return
        entries = LinkedHashMap(
            entries.mapKeys { (url, _) -> url.rehosted(from, to) }
        )
        write()
    }

    private fun read(store: SharedPreferences): LinkedHashMap<String, Mark> {
        // Missing, unreadable or malformed data starts an empty store.
        val plaintext = SecretBox.open(store.getString(KEY_MARKS, null)) ?: return LinkedHashMap()
        val root = runCatching { JSONObject(plaintext) }.getOrNull() ?: return LinkedHashMap()

        return root.keys()
            .asSequence()
            .mapNotNull { url ->
                val item = root.optJSONObject(url) ?: return@mapNotNull null
                val position = item.optLong("position")
                // A missing position reads as zero, so such entries are dropped.
                if (position <= 0L) null
                else url to Mark(position, item.optLong("duration"), item.optLong("updated"))
            }
            .sortedBy { (_, mark) -> mark.updatedAt }
            .toMap(LinkedHashMap())
    }

    private fun write() {
        // Collectors get a copy, so later edits to entries don't leak into an emitted value.
        _marks.value = LinkedHashMap(entries)

        val root = JSONObject()
        entries.forEach { (url, mark) ->
            root.put(
                url,
                JSONObject()
                    .put("position", mark.positionMs)
                    .put("duration", mark.durationMs)
                    .put("updated", mark.updatedAt)
            )
        }
        // Before bind, prefs is null and changes live only in memory and the flow.
        prefs?.edit()?.putString(KEY_MARKS, SecretBox.seal(root.toString()))?.apply()
    }

    private fun isFinished(positionMs: Long, durationMs: Long): Boolean {
        // With no known length nothing counts as finished, so the mark is kept.
        if (durationMs <= 0) return false
        // For 2,400,000 ms the tail rule finishes at 2,310,000, before 97% (2,328,000); whichever
        // threshold comes first wins.
        return positionMs >= durationMs - FINISHED_TAIL_MS ||
            positionMs.toDouble() / durationMs >= FINISHED_FRACTION
    }
}
