package com.example.myapplication1.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray

/**
 * "My List" — a user-curated list of items, each saved together with the
 * catalog section it belongs to.
 *
 * Persists encrypted via [SecretBox].
 */
class MyListStore {

    private val _entries = MutableStateFlow<List<MyListEntry>>(emptyList())
    /** Saved entries, oldest first — newest appended at the end. */
    val entries: StateFlow<List<MyListEntry>> = _entries.asStateFlow()

    /**
     * Stays null until bind; before that, changes live only in memory and write() persists
     * nothing.
     */
    private var prefs: SharedPreferences? = null

    /** Loads the saved list. */
    fun bind(context: Context) {
        val store = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = store
        // Replaces the in-memory list with the stored one, so entries added before bind are
        // discarded.
        _entries.value = read(store)
    }

    /** Whether an item with [id] is saved. */
    fun contains(id: String): Boolean = _entries.value.any { it.item.id == id }

    /** The items of [entries] saved under [CatalogSection.Movies]. */
    fun moviesOf(entries: List<MyListEntry>): List<MediaItem> = entries
        .filter { it.section == CatalogSection.Movies }.map { it.item }

    /** The items of [entries] saved under [CatalogSection.Series]. */
    fun seriesOf(entries: List<MyListEntry>): List<MediaItem> = entries
        .filter { it.section == CatalogSection.Series }.map { it.item }

    /** Saves [item] if it isn't saved yet. No-op otherwise. */
    fun add(item: MediaItem, section: CatalogSection) {
        // The duplicate check runs inside update, so two concurrent adds of one id append it only
        // once.
        _entries.update { list ->
            if (list.any { it.item.id == item.id }) list
            else list + MyListEntry(item, section)
        }
        write()
    }

    /** Removes [item] if saved, adds it otherwise. */
    fun toggle(item: MediaItem, section: CatalogSection) {
        // The contains check and the remove or add are separate steps, so the pair is not atomic.
        if (contains(item.id)) remove(item.id) else add(item, section)
    }

    /** Removes the entry identified by [id]. */
    fun remove(id: String) {
        _entries.update { list -> list.filterNot { it.item.id == id } }
        write()
    }

    /** Drops every entry whose id belongs to [playlistId] (ids prefixed `"<playlistId>@"`). */
    fun forget(playlistId: String) {
        // The trailing "@" keeps playlist "a" from matching ids of playlist "ab", such as "ab@1".
        val namespace = "$playlistId@"
        _entries.update { list -> list.filterNot { it.item.id.startsWith(namespace) } }
        write()
    }

    /** Rewrites every saved item with [rehosted] from [from] to [to]. */
    fun rehost(from: String, to: String) {
        _entries.update { list -> list.map { it.copy(item = it.item.rehosted(from, to)) } }
        write()
    }

    private fun read(store: SharedPreferences): List<MyListEntry> {
        // When open gives null or the text isn't a JSON array, the list loads empty instead of
        // failing.
        val plain = SecretBox.open(store.getString(KEY_ENTRIES, null)) ?: return emptyList()
        val array = runCatching { JSONArray(plain) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                // Non-objects, unknown section names and items toItem rejects are skipped one by
                // one, keeping the rest.
                val obj = array.optJSONObject(i) ?: continue
                val section = CatalogSection.entries
                    .firstOrNull { it.name == obj.optString("section") } ?: continue
                val item = LibraryStore.toItem(obj) ?: continue
                add(MyListEntry(item, section))
            }
        }
    }

    private fun write() {
        val array = JSONArray().apply {
            _entries.value.forEach { put(LibraryStore.toJson(it.item).put("section", it.section.name)) }
        }
        // apply() saves in the background, and the whole list is rewritten on every change.
        prefs?.edit()?.putString(KEY_ENTRIES, SecretBox.seal(array.toString()))?.apply()
    }

    companion object {
        val shared = MyListStore()
        private const val PREFS = "mood_my_list"
        private const val KEY_ENTRIES = "entries"
    }
}
