/*
 * Renders one category row of a lazy list from an index: it looks up the category, builds
 * remembered select and focus handlers over the shared steppingIn and hovered states, and passes
 * them with the focus requesters and edges on to CategoryRow.
 */
package com.example.myapplication1.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputModeManager
import com.example.myapplication1.data.CatalogCategory

internal class CategoryItemContent(
    private val items: List<CatalogCategory>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
    private val inputModes: InputModeManager,
    private val onFocusEnter: () -> Unit,
    private val itemFocusRequesters: Map<String?, FocusRequester>,
    private val exitLeft: FocusRequester,
    private val enterRight: FocusRequester,
    private val edges: ColumnEdges,
    private val steppingIn: MutableState<Boolean>,
    private val hovered: MutableState<String>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list access throws.
        val category = items[index]
        val id = category.id
        // remember returns the same handler object across recompositions until one of its keys
        // changes.
        val onSel = remember(onSelect, inputModes) {
            CategoryNavSelectA(onSelect, inputModes, steppingIn)
        }
        val onFoc = remember(onFocusEnter) {
            CategoryNavFocusA(onFocusEnter, hovered, steppingIn)
        }
        // The row counts as selected only when its id equals selected exactly.
        CategoryRow(
            label = category.title,
            id = id,
            selected = selected == id,
            onOpen = { onSel(id) },
            onHover = { onFoc(id) },
            itemFocusRequesters = itemFocusRequesters,
            exitLeft = exitLeft,
            enterRight = enterRight,
            edges = edges,
        )
    }
}
