package com.example.myapplication1.ui.player

/** Kind of media track. */
enum class TrackKind { Video, Audio, Text }
