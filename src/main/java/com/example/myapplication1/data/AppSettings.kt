package com.example.myapplication1.data

/** User preferences that don't belong to any one screen. */
data class AppSettings(
    /** Off by default. */
    val autoStartOnWake: Boolean = false,
    /** Whether the app returns to the last channel on start. */
    val lastChannelOnStart: Boolean = false,
    /** Whether closing the app asks for confirmation first. */
    val confirmExit: Boolean = true,
    /** Whether leaving playback asks for confirmation first. */
    val confirmPlaybackExit: Boolean = true,
    /** The stream output format; HLS by default. */
    val outputFormat: OutputFormat = OutputFormat.Hls,
    /** Whether Live TV is loaded. On by default. */
    val includeLiveTv: Boolean = true,
    /** Whether the movie catalogue is loaded. On by default. */
    val includeVod: Boolean = true,
    /** The `User-Agent` streams are requested with. Blank by default. */
    val userAgent: String = "",
    /** The language the UI is shown in. Defaults to English. */
    val language: AppLanguage = AppLanguage.English,
)
