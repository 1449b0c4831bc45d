package com.example.myapplication1.data

/**
 * The queue behind the player's prev/next.
 *
 * An entry is the *whole* [PlaybackRequest] (url, logo, number, group) rather than a bare id,
 * so tuning simply replays the stored request.
 *
 * Live channels and episodes share this one mechanism: live channels wrap (you can always
 * surf somewhere), episodes do not (the last episode has no next). The difference is one flag.
 */
object PlaybackQueue {
    private var entries: List<PlaybackRequest> = emptyList()
    private var position = -1
    private var wrap = true

    /**
     * Registers the playable live channels among [siblings] as the channels to tune through and
     * [current] as the one on screen.
     *
     * A [current] that is not live, or not among the playable siblings, clears the queue.
     */
    fun open(siblings: List<MediaItem>, current: MediaItem) {
        if (current.kind != MediaKind.Live) return clear()
        val channels = siblings
            .filter { it.kind == MediaKind.Live && it.playbackRequest(CatalogSection.LiveTv) != null }
        // This index matches entries because the filter kept only items with a non-null request,
        // so mapNotNull drops nothing.
        val index = channels.indexOfFirst { it.id == current.id }
        if (index < 0) return clear()
        entries = channels.mapNotNull { it.playbackRequest(CatalogSection.LiveTv) }
        position = index
        wrap = true
    }

    /**
     * Registers one series' playable episodes in order — a closed run, not a ring:
     * the last episode's "next" is nothing.
     */
    fun openEpisodes(episodes: List<Episode>, current: Episode, seriesTitle: String) {
        // Episodes with a blank URL are left out, and the current one must survive that filter or
        // the queue clears.
        val run = episodes.filter { it.streamUrl.isNotBlank() }
        val index = run.indexOfFirst { it.id == current.id }
        if (index < 0) return clear()
        entries = run.map { it.playbackRequest(seriesTitle) }
        position = index
        wrap = false
    }

    /** The whole registered run, live channels or episodes. */
    fun all(): List<PlaybackRequest> = entries

    fun clear() {
        entries = emptyList()
        position = -1
        wrap = true
    }

    /** Moves [delta] entries through the queue and reports where that is. */
    fun tune(delta: Int): TunedChannel? {
        if (delta == 0) return tunedAt(position)
        // Delta 0 is handled first, so a lone entry can still report itself.
        if (entries.size < 2) return null
        // A ring wraps both ways, so with 5 entries, position 0 and delta -1 give 4.
        val target = if (wrap) Math.floorMod(position + delta, entries.size) else position + delta
        val next = tunedAt(target) ?: return null // a closed run has an edge; a ring never does
        // Position moves only once the target exists, so a step past a run's edge leaves it
        // unchanged.
        position = target
        return next
    }

    /** Whether [delta] has anywhere to go — a single channel, or either end of a run, has none. */
    fun canTune(delta: Int): Boolean {
        if (entries.size < 2) return false
        if (wrap) return true
        val target = position + delta
        return target in entries.indices
    }

    private fun tunedAt(at: Int): TunedChannel? {
        val request = entries.getOrNull(at) ?: return null
        // Position is 1-based for display, so index 2 of 5 reports 3 of 5.
        return TunedChannel(request = request, number = at + 1, total = entries.size)
    }
}
