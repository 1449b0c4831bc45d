package com.example.myapplication1.ui.settings

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos

/** Scrolls [row] into view and asks again a frame later. */
internal suspend fun scrollRowIntoView(row: BringIntoViewRequester) {
    row.bringIntoView()
    // Asks again after one frame, once layout may have moved the row.
    withFrameNanos {}
    row.bringIntoView()
}
