package com.example.myapplication1.ui.player

/**
 * The player's control buttons.
 */
private enum class PlayerButton {
    /**
     * Private at top level, so usable only inside this file.
     */
    PrevEpisode,
    Rewind,
    PlayPause,
    Forward,
    NextEpisode,
    Settings,
    Restart,
}
