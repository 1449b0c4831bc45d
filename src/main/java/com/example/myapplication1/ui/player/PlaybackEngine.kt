package com.example.myapplication1.ui.player

/** The available playback engines. */
enum class PlaybackEngine {
    /**
     * Declaration order fixes each engine's ordinal and its position in entries.
     */
    ExoPlayer,
    Vlc,
}
