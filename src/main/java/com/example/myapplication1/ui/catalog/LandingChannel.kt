package com.example.myapplication1.ui.catalog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.myapplication1.data.PlaybackRequest

/**
 * Process-wide pending playback request, held in Compose state so readers
 * recompose when it changes.
 */
object LandingChannel {
    /**
     * Null means no request is pending; a new write replaces any pending one.
     */
    var request: PlaybackRequest? by mutableStateOf(null)
}
