/*
 * Handles key events for one row in a section. Only key-down events are handled, and only while
 * held is true. Up and Down call moveGroup for this section and index with a step of -1 or 1, and
 * Back clears carried. The handler returns true for those three keys and false for everything
 * else, including every key-up and every event when held is false.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Playlist

internal class ManageGroupsKeyHandler(
    private val held: Boolean,
    private val section: CatalogSection,
    private val index: Int,
    private val playlist: Playlist,
    private val groups: MutableState<Map<CatalogSection, List<CatalogCategory>>>,
    private val moved: MutableState<Boolean>,
    private val carried: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (!held || event.type != KeyEventType.KeyDown) {
            // Returning false leaves the event unconsumed, so other handlers can still receive it.
            false
        } else {
            when (event.key) {
                // The result of moveGroup is discarded, and let { true } marks the event as
                // handled.
                Key.DirectionUp -> moveGroup(
                    playlist,
                    groups,
                    moved,
                    section,
                    index,
                    -1,
                ).let { true }

                Key.DirectionDown -> moveGroup(
                    playlist,
                    groups,
                    moved,
                    section,
                    index,
                    1,
                ).let { true }

                Key.Back -> {
                    carried.value = null
                    true
                }

                else -> false
            }
        }
}
