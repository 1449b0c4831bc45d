/*
 * Draws one category row of a lazy list by position, with open and hover actions built from
 * CategoryNavSelectB and CategoryNavFocusB. Each action object is remembered only against the
 * callback and input modes it wraps. A new lambda binding the row's id is made on every call. The
 * steppingIn and hovered holders are the same for all rows.
 */
package com.example.myapplication1.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputModeManager
import com.example.myapplication1.data.CatalogCategory

/**
 * Renders the same row as the plain content, with the repeat of its actions.
 */
internal class CategoryNavItemEmphasizedContent(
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
        // An index outside items throws.
        val item = items[index]
        // Only the row whose id equals the selected string is marked selected.
        CategoryRow(
            label = item.title,
            id = item.id,
            selected = selected == item.id,
            onOpen = remember(onSelect, inputModes) { CategoryNavSelectB(onSelect, inputModes, steppingIn) }.let { open -> { open(item.id) } },
            onHover = remember(onFocusEnter) { CategoryNavFocusB(onFocusEnter, hovered, steppingIn) }.let { hover -> { hover(item.id) } },
            itemFocusRequesters = itemFocusRequesters,
            exitLeft = exitLeft,
            enterRight = enterRight,
            edges = edges,
        )
    }
}
