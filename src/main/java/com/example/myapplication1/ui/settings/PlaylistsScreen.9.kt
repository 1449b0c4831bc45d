package com.example.myapplication1.ui.settings

import androidx.compose.runtime.MutableState
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Playlist
import com.example.myapplication1.data.PlaylistStore

private fun readGroups(h: MutableState<Map<CatalogSection, List<CatalogCategory>>>) = h.value

private fun readEnabled(h: MutableState<Boolean>) = h.value

private fun readExpanded(h: MutableState<Boolean>) = h.value

private fun readQuery(h: MutableState<String>) = h.value

private fun writeEnabled(h: MutableState<Boolean>, v: Boolean) { h.value = v }

private fun writeExpanded(h: MutableState<Boolean>, v: Boolean) { h.value = v }

/** Toggles a category in or out of the playlist's hidden groups. */
private fun toggleGroup(
    playlist: Playlist,
    expanded: MutableState<Boolean>,
    cleanId: String
) {
    val inS = cleanId in playlist.hiddenGroups
    PlaylistStore.update(
        playlist.copy(
            hiddenGroups = if (inS) playlist.hiddenGroups - cleanId
            else playlist.hiddenGroups + cleanId
        )
    )
    writeExpanded(expanded, true)
}

/**
 * Moves a category one slot (i → i + dir) within its section and saves the
 * order. groupOrder is global, so this section's ids are removed from it and
 * appended in their new order; the other entries keep their relative order.
 */
private fun moveGroup(
    playlist: Playlist,
    list: MutableState<Map<CatalogSection, List<CatalogCategory>>>,
    expanded: MutableState<Boolean>,
    section: CatalogSection,
    i: Int,
    dir: Int
) {
    val cats = readGroups(list)[section] ?: return
    val j = i + dir
    // Moves past either end, such as the first item up, do nothing.
    if (i !in cats.indices || j !in cats.indices) return
    // Ids are cut to the text after the last '@' so they compare with the entries in groupOrder;
    // "x@y" becomes "y".
    val ids = cats.map { it.id.substringAfterLast('@') }.toMutableList()
    // With i = 1 and dir = -1, [a, b, c] becomes [b, a, c].
    ids.add(j, ids.removeAt(i))
    // Removing this section's ids first means stripped + ids holds each of them once, at the end.
    val stripped = playlist.groupOrder.filterNot { it in ids }
    PlaylistStore.update(playlist.copy(groupOrder = stripped + ids))
    // The shown map gets the same move, so it matches the saved order.
    writeGroups(list, readGroups(list) + (section to cats.toMutableList().also { it.add(j, it.removeAt(i)) }))
    writeExpanded(expanded, true)
}
