package com.example.myapplication1.ui.player

/**
 * Target position in milliseconds; file-private, so only this file can create it.
 */
private class SeekRequest(val toMs: Long)
