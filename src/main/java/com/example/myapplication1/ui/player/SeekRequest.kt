package com.example.myapplication1.ui.player

/**
 * Target position in milliseconds. A plain class, so every request is a new value even for the same
 * target.
 */
internal class SeekRequest(val toMs: Long)
