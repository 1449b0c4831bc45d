/*
 * Declares seven player control button constants, each ordinal following declaration order.
 */
package com.example.myapplication1.ui.player

/**
 * The player's control buttons.
 */
internal enum class PlayerButton {
    PrevEpisode,
    Rewind,
    PlayPause,
    Forward,
    NextEpisode,
    Settings,
    Restart,
}
