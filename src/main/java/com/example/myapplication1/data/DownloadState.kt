package com.example.myapplication1.data

/** Estado de un download, de cara a la UI. */
sealed interface DownloadState {
    data object Idle : DownloadState
    /** En curso; [progress] en 0f..1f (o negativo si es indeterminado). */
    data class Downloading(val progress: Float) : DownloadState {
        /**
         * Negative (indeterminate) progress shows as 0; 0.456f gives 45, since toInt truncates.
         */
        val percent: Int get() = (progress.coerceAtLeast(0f) * 100).toInt()
    }
    /** Pausado en [progress]. */
    data class Paused(val progress: Float) : DownloadState
    data object Downloaded : DownloadState
}
