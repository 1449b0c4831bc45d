package com.example.myapplication1.ui.settings

import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.MergedCatalogService
import com.example.myapplication1.data.PlaylistStore

// Lists the category groups of one playlist section.
@Composable
fun ManageGroupsPage(
    playlistId: String,
    section: CatalogSection,
    entry: FocusRequester,
) {
    val playlists by PlaylistStore.playlists.collectAsStateWithLifecycle()
    val playlist = playlists.firstOrNull { it.id == playlistId }
    // Keyed by playlistId only, so a section change keeps the old groups until the effect replaces
    // them.
    var groups by remember(playlistId) { mutableStateOf<Map<CatalogSection, List<CatalogCategory>>>(emptyMap()) }
    var loading by remember(playlistId) { mutableStateOf(true) }
    // Reloads when the playlist, the section or the playlist's enabled flag changes;
    // a failed load shows as an empty list.
    LaunchedEffect(playlistId, section, playlist?.enabled) {
        loading = true
        val byId: List<CatalogCategory>? = runCatching {
            (Catalogs.getService() as? MergedCatalogService)
                ?.allGroups(playlistId, section)
        }.getOrNull()
        groups = mapOf(section to (byId ?: emptyList()))
        loading = false
    }

    var keepFocus by remember(playlistId) { mutableStateOf(false) }
    var movingCategory by remember(playlistId) { mutableStateOf<CatalogCategory?>(null) }

    DisposableEffect(playlistId) {
        onDispose {
            keepFocus = false
        }
    }
    TakeFocus(entry, playlistId)

    // A playlist missing from the store gets an empty placeholder list without the focus entry
    // modifier.
    if (playlist == null) {
        SettingsList { item(key = "gone") {} }
        return
    }

    SettingsList(Modifier.settingsFocusEntry(entry)) {
        item(key = "header") { SectionHeader(stringResource(section.label)) }
        item(key = "how") {
            val hint = if (movingCategory != null)
                stringResource(R.string.groups_moving_hint) else stringResource(R.string.groups_hint)
            Note(hint)
        }

        if (loading) item(key = "loading") { LoadingRow() }

        val list: List<CatalogCategory> = groups[section] ?: emptyList()
        // Lazy list keys must be unique, so category ids may not repeat within a section.
        itemsIndexed(list, key = { _, category -> category.id }) { index, category ->
            GroupRow(
                category = category,
                isFirst = index == 0,
                isLast = index == list.size - 1,
                isHidden = isHidden(playlist.id, section, category.id),
                isOrphanPool = category.id == MergedCatalogService.ORPHANED_ID,
                movingMode = movingCategory != null,
                isMoving = movingCategory == category,
                toggleFocusRequester = null,
                onToggleHide = {
                    toggleHidden(playlist.id, section, category.id)
                },
                onMove = {
                    val moving = movingCategory
                    if (moving == category) movingCategory = null
                    else if (moving != null) {
                        // Put the moving category where the chosen one stands.
                        val reordered = list.filter { it != moving }.toMutableList()
                        // Inserts at the chosen row's index in the list before removal. With
                        // [A,B,C,D], moving A onto C gives [B,C,A,D], so it lands after C. Moving
                        // D onto B gives [A,D,B,C], so it lands before B.
                        reordered.add(list.indexOf(category), moving)
                        reorder(playlist.id, section, reordered.map { it.id })
                        // Updates the shown order at once. The loaded groups are not fetched again
                        // until the effect keys change.
                        groups = groups + (section to reordered)
                        movingCategory = null
                        keepFocus = true
                    } else {
                        movingCategory = category
                    }
                },
            )
        }

        // Shown only after loading ends, so an empty list is not reported while a load runs.
        if (!loading && groups.values.all { it.isEmpty() }) {
            item(key = "none") {
                Note(
                    if (!playlist.enabled) stringResource(R.string.groups_playlist_off)
                    else stringResource(R.string.groups_none_loaded)
                )
            }
        }
    }
}
