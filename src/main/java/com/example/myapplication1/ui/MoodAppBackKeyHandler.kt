package com.example.myapplication1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.example.myapplication1.data.tmdb.Genre
import com.example.myapplication1.ui.components.NavDestination
import com.example.myapplication1.ui.components.SideNavHandoff
import com.example.myapplication1.ui.search.SearchViewModel

/**
 * Back/Escape key handler for MoodApp.
 */
internal class MoodAppBackKeyHandler(
    private val handoff: SideNavHandoff,
    private val searchViewModel: SearchViewModel,
    private val navItemFocus: Map<NavDestination, FocusRequester>,
    private val focus: FocusManager,
    private val hasColumn: Boolean,
    private val inDrawer: MutableState<Boolean>,
    private val pickedGenre: State<Genre?>,
    private val inColumn: MutableState<Boolean>,
    private val destination: MutableState<NavDestination>,
) : (KeyEvent) -> Boolean {
    /**
     * Returns true only when this handler consumes the event. Key-up events and other keys return
     * false, as does any Back or Escape press while the drawer is open.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // Only the key-down half counts, so the matching key-up of the same press is never
        // consumed here.
        val isBackKey =
            event.type == KeyEventType.KeyDown &&
                (event.key == Key.Back || event.key == Key.Escape)
        // Branch order sets priority, and the first branch that returns true stops the rest. If
        // neither toDrawer nor moving focus left succeeds, the press stays unconsumed.
        return when {
            // Not a back key down, or the drawer is open: not consumed here.
            !isBackKey || inDrawer.value -> false
            // A screen with its own back handling gets back first.
            handoff.onBack?.invoke() == true -> true
            // Back clears the picked genre.
            pickedGenre.value != null -> {
                // The press is consumed here, so focus does not move on the same press.
                searchViewModel.onGenrePicked(null)
                true
            }
            // In the right column: step back out to the left nav, preferring
            // the current destination's nav item.
            inColumn.value ->
                toDrawer(navItemFocus[destination.value]) ||
                    focus.moveFocus(FocusDirection.Left)
            // Otherwise try the column's entry point first, then the left nav.
            else ->
                (
                    hasColumn &&
                        handoff.focusEntry?.invoke() == true
                ) ||
                    toDrawer(navItemFocus[destination.value]) ||
                    focus.moveFocus(FocusDirection.Left)
        }
    }
}
