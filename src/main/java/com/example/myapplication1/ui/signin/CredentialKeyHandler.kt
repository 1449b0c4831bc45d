package com.example.myapplication1.ui.signin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Remote-control key handling for a credential box.
 *
 * Only key-down events are handled:
 *   - Not typing, box enabled and focused: Center or Enter starts typing.
 *   - While typing: Back or Escape stops typing and hands focus back to the
 *     row; Up or Down stops typing and moves focus in that direction.
 *   - With a reveal toggle: Right moves focus from the box to the reveal
 *     button, Left moves it back to the box. The result tells whether the
 *     focus request went through without throwing.
 */
internal class CredentialKeyHandler(
    private val enabled: Boolean,
    private val onToggleReveal: (() -> Unit)?,
    private val typing: MutableState<Boolean>,
    private val focused: State<Boolean>,
    private val handBackToRow: MutableState<Boolean>,
    private val leaveTowards: MutableState<FocusDirection?>,
    private val revealFocus: FocusRequester,
    private val boxFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events return false and are left for other handlers, so a single press acts only
        // once.
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            // The typing branches come before the reveal branches, so while typing Up and Down
            // always leave the box. Left and Right fall through to the reveal handling.
            !typing.value && enabled && focused.value &&
                (event.key == Key.DirectionCenter || event.key == Key.Enter) -> {
                typing.value = true
                true
            }
            typing.value && (event.key == Key.Back || event.key == Key.Escape) -> {
                // The flag is set before typing turns false, so anything reacting to typing=false
                // already sees it.
                handBackToRow.value = true
                typing.value = false
                true
            }
            typing.value && (event.key == Key.DirectionDown || event.key == Key.DirectionUp) -> {
                leaveTowards.value = if (event.key == Key.DirectionDown) {
                    FocusDirection.Down
                } else {
                    FocusDirection.Up
                }
                typing.value = false
                true
            }
            // Without a reveal toggle there is nothing to move to sideways.
            onToggleReveal == null -> false
            // A requestFocus that throws yields false, so the event is not consumed and other
            // handlers still get it.
            event.key == Key.DirectionRight && focused.value ->
                runCatching { revealFocus.requestFocus() }.isSuccess
            // Left applies only when the box is not focused, as when focus is on the reveal
            // button.
            event.key == Key.DirectionLeft && !focused.value ->
                runCatching { boxFocus.requestFocus() }.isSuccess
            else -> false
        }
    }
}
