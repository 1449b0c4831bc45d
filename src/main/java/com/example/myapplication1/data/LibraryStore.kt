/*
 * Keeps favourites, watch history and engaged ids in memory as StateFlows, and persists every
 * change as a JSON array string passed through SecretBox.seal into private SharedPreferences. bind
 * must run first: it sets prefs, calls SecretBox.migrate and loads all three lists, and until then
 * writes change only the in-memory flows. Recording a watch takes two steps: stageWatched
 * remembers a url and item, and commitWatched or commitEngaged act only when called with that same
 * url. Items are serialized through toJson and toItem.
 */
package com.example.myapplication1.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/** Device-local favourites and watch history, sealed with [SecretBox]. */
object LibraryStore {

    private const val PREFS = "mood_library"
    private const val KEY_FAVOURITES = "favourites"
    private const val KEY_HISTORY = "history"
    private const val KEY_ENGAGED = "engaged"
    /**
     * Only recordWatched enforces this cap. Loaded lists are not trimmed on read.
     */
    private const val HISTORY_LIMIT = 60

    /**
     * Null until bind. Every write goes through prefs?, so changes made before bind are never
     * persisted.
     */
    private var prefs: SharedPreferences? = null
    private val _favourites = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _history = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _engaged = MutableStateFlow<Set<String>>(emptySet())
    val favourites: StateFlow<List<MediaItem>> = _favourites.asStateFlow()
    val history: StateFlow<List<MediaItem>> = _history.asStateFlow()

    /** History stages opens and commits them only once the staged url is confirmed. */
    private var staged: Pair<String, MediaItem>? = null
    /**
     * The url already added to history for the current stage. stageWatched resets it, so restaging
     * the same url can record it again.
     */
    private var recorded: String? = null

    /**
     * Ids of entries the user engaged with. Unlike [history], entries only land
     * here through [commitEngaged].
     */
    val engaged: StateFlow<Set<String>> = _engaged.asStateFlow()

    /**
     * Uses applicationContext so the singleton holds no Activity. migrate runs on the store before
     * the three reads, so they load whatever state it leaves.
     */
    fun bind(context: Context) {
        val store = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = store
        SecretBox.migrate(store, PREFS)
        _favourites.value = read(store, KEY_FAVOURITES)
        _history.value = read(store, KEY_HISTORY)
        _engaged.value = readIds(store, KEY_ENGAGED)
    }

    fun isFavourite(id: String): Boolean = _favourites.value.any { it.id == id }

    /**
     * Removes every entry with a matching id if any exist, otherwise appends the item at the end.
     * The write reads the value after the update.
     */
    fun toggleFavourite(item: MediaItem) {
        _favourites.update { current ->
            if (current.any { it.id == item.id }) current.filterNot { it.id == item.id }
            else current + item
        }
        write(KEY_FAVOURITES, _favourites.value)
    }

    fun stageWatched(item: MediaItem, url: String) {
        staged = url to item
        recorded = null
    }

    /** Records the staged item in history once, when [url] matches the staged one. */
    fun commitWatched(url: String) {
        val (stagedUrl, item) = staged ?: return
        // After stageWatched(a, "u1"), commitWatched("u1") records a, a second commitWatched("u1")
        // returns early, and commitWatched("u2") never records.
        if (stagedUrl != url || recorded == url) return
        recorded = url
        recordWatched(item)
    }

    /** Mark the staged stream as one the user engaged with. */
    fun commitEngaged(url: String) {
        val (stagedUrl, item) = staged ?: return
        // Repeats are blocked by the id set rather than by recorded. This does not add the item to
        // history.
        if (stagedUrl != url || item.id in _engaged.value) return
        _engaged.update { it + item.id }
        writeIds(KEY_ENGAGED, _engaged.value)
    }

    private fun recordWatched(item: MediaItem) {
        // Moves the item to the front and drops older copies by id. For example, recording A into
        // [B, A, C] gives [A, B, C], and a new item added to a full list of 60 drops the last one.
        _history.update { list ->
            (listOf(item) + list.filterNot { it.id == item.id }).take(HISTORY_LIMIT)
        }
        write(KEY_HISTORY, _history.value)
    }

    /** Drop one entry from history and engagement alike. */
    fun removeFromHistory(id: String) {
        val trimmed = _history.value.filterNot { it.id == id }
        // Writes only when something was removed. An engaged id whose item is not in history stays
        // engaged.
        if (trimmed.size != _history.value.size) {
            _history.value = trimmed
            write(KEY_HISTORY, trimmed)
            if (id in _engaged.value) {
                _engaged.update { it - id }
                writeIds(KEY_ENGAGED, _engaged.value)
            }
        }
    }

    /**
     * Favourites are left untouched.
     */
    fun clearHistory() {
        _history.value = emptyList()
        write(KEY_HISTORY, _history.value)
        _engaged.value = emptySet()
        writeIds(KEY_ENGAGED, _engaged.value)
    }

    fun historyIn(entries: List<MediaItem>, section: CatalogSection): List<MediaItem> {
        val kind = section.kind
        // Only the section's mapped kind is used. Entries keep their given order.
        return entries.filter { it.kind == kind }
    }

    /** Forget every id owned by a playlist. */
    fun forget(playlistId: String) {
        // The trailing @ keeps playlist "p1" from matching ids such as "p10@x".
        val prefix = "$playlistId@"
        _favourites.update { list -> list.filterNot { it.id.startsWith(prefix) } }
        write(KEY_FAVOURITES, _favourites.value)
        _history.update { list -> list.filterNot { it.id.startsWith(prefix) } }
        write(KEY_HISTORY, _history.value)
        _engaged.update { ids -> ids.filterNot { it.startsWith(prefix) }.toSet() }
        writeIds(KEY_ENGAGED, _engaged.value)
    }

    /** Rewrite saved media URLs from one host to another; identity remains intact. */
    fun rehost(from: String, to: String) {
        // Engaged ids are not touched, because they hold no urls.
        _favourites.update { list -> list.map { it.rehosted(from, to) } }
        write(KEY_FAVOURITES, _favourites.value)
        _history.update { list -> list.map { it.rehosted(from, to) } }
        write(KEY_HISTORY, _history.value)
    }

    private fun read(store: SharedPreferences, key: String): List<MediaItem> {
        // A missing key, a null from SecretBox.open or malformed JSON each yield an empty list.
        // Non-object elements and items that toItem rejects are skipped.
        val raw = SecretBox.open(store.getString(key, null)) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrElse { return emptyList() }
        return buildList {
            for (index in 0 until array.length()) {
                val obj = array.optJSONObject(index) ?: continue
                val item = toItem(obj) ?: continue
                add(item)
            }
        }
    }

    private fun readIds(store: SharedPreferences, key: String): Set<String> {
        val raw = SecretBox.open(store.getString(key, null)) ?: return emptySet()
        val array = runCatching { JSONArray(raw) }.getOrElse { return emptySet() }
        return buildList {
            for (index in 0 until array.length()) {
                // Missing or blank elements are dropped, and duplicates collapse in toSet.
                array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
            }
        }.toSet()
    }

    private fun writeIds(key: String, ids: Set<String>) {
        val array = JSONArray()
        ids.forEach(array::put)
        // Rewrites the whole array on each change. apply() commits asynchronously.
        prefs?.edit()?.putString(key, SecretBox.seal(array.toString()))?.apply()
    }

    private fun write(key: String, items: List<MediaItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(toJson(item))
        }
        prefs?.edit()?.putString(key, SecretBox.seal(array.toString()))?.apply()
    }

    internal fun toJson(item: MediaItem): JSONObject = JSONObject().apply {
        put("id", item.id)
        put("title", item.title)
        put("subtitle", item.subtitle)
        put("kind", item.kind.name)
        // Null optional fields are omitted rather than written as JSON null.
        item.streamUrl?.let { put("streamUrl", it) }
        item.posterUrl?.let { put("posterUrl", it) }
        item.seriesId?.let { put("seriesId", it) }
        item.tmdbId?.let { put("tmdbId", it) }
        item.genre?.let { put("genre", it) }
        item.group?.let { put("group", it) }
    }

    internal fun toItem(json: JSONObject): MediaItem? {
        // A missing or blank id rejects the whole entry, so read skips it.
        val id = json.optString("id").ifBlank { return null }
        return MediaItem(
            id = id,
            title = json.optString("title"),
            subtitle = json.optString("subtitle"),
            streamUrl = json.optString("streamUrl").takeIf { it.isNotBlank() },
            posterUrl = json.optString("posterUrl").takeIf { it.isNotBlank() },
            kind = runCatching { MediaKind.valueOf(json.optString("kind")) }.getOrDefault(MediaKind.Movie),
            seriesId = json.optInt("seriesId").takeIf { it > 0 },
            tmdbId = json.optInt("tmdbId").takeIf { it > 0 },
            genre = json.optString("genre").takeIf { it.isNotBlank() },
            group = json.optString("group").takeIf { it.isNotBlank() },
        )
    }
}

/**
 * copy keeps the id and all other fields, and only the two urls are rewritten.
 */
fun MediaItem.rehosted(from: String, to: String): MediaItem = copy(
    streamUrl = streamUrl?.let { it.rehosted(from, to) },
    posterUrl = posterUrl?.let { it.rehosted(from, to) },
)

val CatalogSection.kind: MediaKind
    get() = when (this) {
        CatalogSection.LiveTv -> MediaKind.Live
        CatalogSection.Movies -> MediaKind.Movie
        CatalogSection.Series -> MediaKind.Series
    }
