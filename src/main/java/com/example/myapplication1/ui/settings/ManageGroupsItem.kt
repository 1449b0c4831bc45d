package com.example.myapplication1.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Playlist

/** One category row in the groups page of [playlist]. */
@Composable
internal fun LazyItemScope.ManageGroupsItem(
    items: List<CatalogCategory>,
    index: Int,
    section: CatalogSection,
    playlist: Playlist,
    groups: MutableState<Map<CatalogSection, List<CatalogCategory>>>,
    moved: MutableState<Boolean>,
    carried: MutableState<String?>,
) {
    // The caller must pass an index within the bounds of items.
    val category = items[index]
    // A group is keyed by the part of the category id after the last '@'.
    val key = category.id.substringAfterLast('@')
    // The row counts as carried only when carried holds this row's key; null means no row is
    // carried.
    val pickedUp = carried.value == key
    // Remembered so the effect below and the modifier share one requester across recompositions.
    val bringRow = remember { BringIntoViewRequester() }
    // Keeps the carried row on screen whenever its position changes.
    if (pickedUp) LaunchedEffect(index) { bringRow.bringIntoView() }
    // Rows whose key is in playlist.hiddenGroups are disabled. Preview key events reach
    // ManageGroupsKeyHandler before the row itself handles them.
    SettingRow(
        category.title,
        ManageGroupsTapHandler(pickedUp, key, carried, playlist, moved),
        Modifier
            .bringIntoViewRequester(bringRow)
            .onPreviewKeyEvent { event ->
                ManageGroupsKeyHandler(pickedUp, section, index, playlist, groups, moved, carried)(event)
            },
        stringResource(section.count, category.items.size.toString()),
        enabled = key !in playlist.hiddenGroups,
        lifted = pickedUp,
        onCancel = ManageGroupsCarryHandler(pickedUp, key, carried),
        trailing = {
            if (pickedUp) {
                // The hand icon marks the carried row; the others show a drag handle.
                Icon(Icons.Filled.PanTool, contentDescription = null, modifier = Modifier.size(17.dp))
            } else {
                Icon(Icons.Outlined.DragIndicator, contentDescription = null, modifier = Modifier.size(22.dp))
            }
        },
    )
}
