package com.example.myapplication1.ui.player

// The player screen's touch targets.
internal enum class PlayerTouch {
    /**
     * Declaration order sets each constant's ordinal and its place in entries.
     */
    PlayPause, Rewind, Forward, PrevEpisode, NextEpisode,
    PrevChannel, NextChannel, Restart, Browse, Settings, Episodes,
}
