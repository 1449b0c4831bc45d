package com.example.myapplication1.data

/** A download's state, as the UI sees it. */
sealed interface DownloadState {
    data object Idle : DownloadState
    /** Running; [progress] in 0f..1f (or negative when indeterminate). */
    data class Downloading(val progress: Float) : DownloadState {
        /**
         * Negative (indeterminate) progress shows as 0; 0.456f gives 45, since toInt truncates.
         */
        val percent: Int get() = (progress.coerceAtLeast(0f) * 100).toInt()
    }
    /** Paused at [progress]. */
    data class Paused(val progress: Float) : DownloadState
    data object Downloaded : DownloadState
}
