package com.example.myapplication1.ui.player

/**
 * Raw playback health counters. The defaults are the values before anything
 * has been measured.
 */
data class HealthSignals(
    val watchedMs: Long = 0L,
    val rebuffers: Int = 0,
    val minBufferAheadMs: Long = Long.MAX_VALUE,
    val throughputBps: Long = 0L,
    val streamBps: Long = 0L,
    val droppedFrames: Int = 0,
    val renderedFrames: Int = 0,
    val decoderErrors: Int = 0,
    val loadErrors: Int = 0,
    val reconnects: Int = 0,
)
