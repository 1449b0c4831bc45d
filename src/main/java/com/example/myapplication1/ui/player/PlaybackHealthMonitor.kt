package com.example.myapplication1.ui.player

import kotlin.collections.ArrayDeque

/**
 * Rolling view of how the current playback is behaving, over the last [windowMs].
 *
 * Every input is kept in a deque bounded by time (or as a latest value) and the
 * derived signals ([snapshot]) are computed on demand, never stored separately.
 *
 * Thread-safe with a single lock; the latest throughput and stream bitrate are
 * volatile values read without it.
 */
class PlaybackHealthMonitor(private val windowMs: Long = HealthWindowMs) {

    private val lock = Any()
    private var startedAt = NotStarted
    // Deques capped in *time*, not in count: entries older than the window are
    // pruned from the front.
    private val incidents = ArrayDeque<Pair<Long, Incident>>() // at -> incident
    private val buffers = ArrayDeque<Pair<Long, Long>>()   // at -> bufferAheadMs
    // Raw, un-summed dropped-frame deltas, pruned on the same clock as the rest.
    private val dropped = ArrayDeque<Pair<Long, Int>>()    // at -> dropped frames
    private val rendered = ArrayDeque<Pair<Long, Int>>()   // at -> rendered frames

    // Latest values, written and read without taking the lock.
    @Volatile private var throughputBps = 0L
    @Volatile private var streamBitrateBps = 0L

    fun started(now: Long = System.currentTimeMillis()) = synchronized(lock) {
        // Only the first call counts, so watchedMs runs from the earliest start.
        if (startedAt == NotStarted) startedAt = now
    }

    fun rebuffered(now: Long = System.currentTimeMillis()) = event(Incident.Rebuffer, now)
    fun decoderError(now: Long = System.currentTimeMillis()) = event(Incident.DecoderError, now)
    fun loadError(now: Long = System.currentTimeMillis()) = event(Incident.LoadError, now)
    fun reconnected(now: Long = System.currentTimeMillis()) = event(Incident.Reconnect, now)

    fun bufferAhead(ms: Long, now: Long = System.currentTimeMillis()) {
        // Buffer readings are only recorded once playback has started.
        synchronized(lock) { if (startedAt == NotStarted) return; buffers.addLast(now to ms); prune(now) }
    }

    /**
     * Stored as given, including zero, unlike streamBitrate.
     */
    fun throughput(bitsPerSecond: Long) { throughputBps = bitsPerSecond }

    fun streamBitrate(bitsPerSecond: Long) {
        // Non-positive readings are ignored, so the last real value is kept
        // instead of flickering to "zero bitrate".
        if (bitsPerSecond > 0) streamBitrateBps = bitsPerSecond
    }

    /**
     * Records per-interval rendered and dropped frame deltas; non-positive deltas
     * are ignored. The deltas are summed over the window in [snapshot].
     */
    fun frames(renderedDelta: Int, droppedDelta: Int, now: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            // Unlike buffer readings and incidents, frames are recorded before started() too.
            if (renderedDelta > 0) rendered.addLast(now to renderedDelta)
            if (droppedDelta > 0) dropped.addLast(now to droppedDelta)
            prune(now)
        }
    }

    fun snapshot(now: Long = System.currentTimeMillis()): HealthSignals = synchronized(lock) {
        // Pruning first makes every count cover only the window ending at now, and drops stale
        // entries for good.
        prune(now)
        HealthSignals(
            watchedMs = if (startedAt == NotStarted) 0 else now - startedAt,
            rebuffers = incidents.count { it.second == Incident.Rebuffer },
            minBufferAheadMs = buffers.minOfOrNull { it.second } ?: Long.MAX_VALUE,
            throughputBps = throughputBps,
            streamBps = streamBitrateBps,
            droppedFrames = dropped.sumOf { it.second },
            renderedFrames = rendered.sumOf { it.second },
            decoderErrors = incidents.count { it.second == Incident.DecoderError },
            loadErrors = incidents.count { it.second == Incident.LoadError },
            reconnects = incidents.count { it.second == Incident.Reconnect },
        )
    }

    private fun event(incident: Incident, now: Long) = synchronized(lock) {
        // Incidents before started() are discarded, not queued for later.
        if (startedAt == NotStarted) return@synchronized
        incidents.addLast(now to incident)
        prune(now)
    }

    /**
     * Caller must hold lock. Each deque must be in non-decreasing time order. Pruning stops at the
     * first entry inside the window, so an older entry queued behind it would survive.
     */
    private fun prune(now: Long) {
        // Entries exactly at the edge stay: with windowMs 30000 and now 100000, an entry at 70000
        // is kept and one at 69999 is removed.
        val edge = now - windowMs
        while (incidents.isNotEmpty() && incidents.first().first < edge) incidents.removeFirst()
        while (buffers.isNotEmpty() && buffers.first().first < edge) buffers.removeFirst()
        while (rendered.isNotEmpty() && rendered.first().first < edge) rendered.removeFirst()
        while (dropped.isNotEmpty() && dropped.first().first < edge) dropped.removeFirst()
    }

    private enum class Incident { Rebuffer, DecoderError, LoadError, Reconnect }

    private companion object {
        const val NotStarted = -1L
    }
}
