package com.example.myapplication1.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Focus target for a pane's **left edge** jump to the left navigation. Null when no
 * provider is present, in which case [exitLeftToNav] does nothing.
 */
val LocalLeftNavFocusRequester = compositionLocalOf<FocusRequester?> { null }

/**
 * Focus target of the sort control, if one is provided; null otherwise.
 */
val LocalSortFocusRequester = compositionLocalOf<FocusRequester?> { null }

/**
 * Requests focus with [FocusDirection.Enter] and reports whether it took; a thrown
 * exception (e.g. an unattached requester) counts as not taken.
 */
fun FocusRequester.took(): Boolean =
    runCatching { requestFocus(FocusDirection.Enter) }.getOrDefault(false)

/**
 * Consumes a left D-pad press by moving focus to [LocalLeftNavFocusRequester]'s target,
 * if that request takes. No-op when no requester is provided.
 */
@Composable
fun Modifier.exitLeftToNav(): Modifier {
    // Returning this unchanged adds no key handler, so left presses keep their normal focus
    // movement.
    val navFocus = LocalLeftNavFocusRequester.current ?: return this
    // Keyed on navFocus so the handler is rebuilt when a different requester is provided.
    val onKey = remember(navFocus) {
        { event: KeyEvent ->
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && navFocus.took()
        }
    }
    // Preview runs before the focused child sees the key. took() is called only on left key-down,
    // and the event is consumed only when the focus request succeeds; otherwise normal handling
    // continues.
    return onPreviewKeyEvent(onKey)
}
