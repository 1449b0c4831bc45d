/*
 * Lets an element take focus back when its id is pending, and lets a group keep focus inside it. A
 * FocusRestore provided through LocalFocusRestore holds the pending id. The element whose
 * restoreFocus id matches attaches a requester and retries it across frames. It clears the id
 * after success or once the attempts run out.
 */
package com.example.myapplication1.ui.components

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

class FocusRestore { var id by mutableStateOf<String?>(null) }

val LocalFocusRestore = compositionLocalOf<FocusRestore?> { null }

private const val RESTORE_ATTEMPTS = 12

@Composable
fun Modifier.restoreFocus(id: String): Modifier {
    val restore = LocalFocusRestore.current
    // Without a provided FocusRestore, pending is always false.
    val pending = restore?.id == id
    val requester = remember { FocusRequester() }

    // Keyed on pending, so the retry loop restarts each time this element becomes the target.
    LaunchedEffect(pending) {
        if (!pending) return@LaunchedEffect
        // Retry over a few frames until the target is attached and accepts focus.
        for (attempt in 0 until RESTORE_ATTEMPTS) {
            if (requester.took()) {
                restore.id = null
                return@LaunchedEffect
            }
            withFrameNanos {}
        }
        // Cleared even when every attempt failed, so the request does not stay pending.
        restore.id = null
    }

    return if (pending) focusRequester(requester) else this
}

@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.keepsFocus(): Modifier = focusProperties {
    // Cancelling exit stops focus from moving out of the group.
    exit = { FocusRequester.Cancel }
}.focusGroup()
