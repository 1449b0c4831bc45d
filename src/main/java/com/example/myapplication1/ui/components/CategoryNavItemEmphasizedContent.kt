package com.example.myapplication1.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputModeManager
import com.example.myapplication1.data.CatalogCategory

/**
 * Renders the same row as the plain content, but uses the emphasized action variants and passes
 * emphasized = true.
 */
internal class CategoryNavItemEmphasizedContent(
    private val items: List<CatalogCategory>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
    private val inputModes: InputModeManager,
    private val onFocusEnter: () -> Unit,
    private val itemFocusRequesters: Map<String, FocusRequester>,
    private val exitLeft: FocusRequester,
    private val enterRight: FocusRequester,
    private val edges: ColumnEdges,
    private val steppingIn: MutableState<Boolean>,
    private val hovered: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size, because items[index] throws otherwise.
        val item = items[index]
        // The actions are rebuilt only when onSelect, inputModes or onFocusEnter change.
        // steppingIn and hovered are captured when the action is first built.
        CategoryRow(
            title = item.title,
            id = item.id,
            selected = selected == item.id,
            onSelect = remember(onSelect, inputModes) { CategoryNavSelectActionEmphasized(onSelect, inputModes, steppingIn) },
            remember(onFocusEnter) { CategoryNavFocusActionEmphasized(onFocusEnter, hovered, steppingIn) },
            itemFocusRequesters = itemFocusRequesters,
            exitLeft = exitLeft,
            enterRight = enterRight,
            edges = edges,
            emphasized = true,
        )
    }
}
