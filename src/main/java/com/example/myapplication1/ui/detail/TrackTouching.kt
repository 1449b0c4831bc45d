package com.example.myapplication1.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Tracks whether any pointer is currently pressed. Uses the Initial pass
 * so events are seen before descendants handle them.
 */
internal suspend fun AwaitPointerEventScope.trackTouching(touching: MutableState<Boolean>) {
    // Never returns on its own; it ends only when the enclosing pointer-input coroutine is
    // cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        touching.value = event.changes.any { it.pressed }
    }
}
