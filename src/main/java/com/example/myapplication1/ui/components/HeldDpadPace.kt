package com.example.myapplication1.ui.components

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Minimum gap between consecutive D-pad moves delivered **during a hold**. Discrete
 * key-downs are never delayed.
 */
internal const val HeldDpadIntervalMillis: Long = 120L

/**
 * Only these four keys are paced; every other key passes through without touching the pacer.
 */
private val DpadKeys = setOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight)

/**
 * Rate-limits **held** D-pad key repeats to at most one move per [HeldDpadIntervalMillis],
 * while leaving **discrete** presses (and the first press of a hold) instant.
 *
 * Uses native [android.view.KeyEvent.getRepeatCount] to tell a press from a hold: a
 * repeat-count of 0 is a discrete press (always delivered, also latching for any following
 * hold); positive repeats are admitted only if they're at least [HeldDpadIntervalMillis]
 * after the last admitted event. Keys are consumed when refused.
 */
fun Modifier.paceHeldDpad(): Modifier = composed {
    // Remembered so the baseline survives recomposition; a fresh pacer would admit the next repeat
    // at once.
    val pacer = remember { HeldKeyPacer() }
    onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // True consumes the event. Short-circuit means non-D-pad keys never reach admit, so they
        // cannot reset the baseline.
        event.key in DpadKeys &&
            !pacer.admit(event.nativeKeyEvent.repeatCount, event.nativeKeyEvent.eventTime)
    }
}
