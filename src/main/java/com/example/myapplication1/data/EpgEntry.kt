package com.example.myapplication1.data

/** Program guide entry of a channel. */
data class EpgEntry(
    val title: String,
    val description: String?,
    val startMs: Long,
    val endMs: Long
) {
    /**
     * Whole minutes, truncated: 90 seconds gives 1.
     */
    val minutes: Int get() = ((endMs - startMs) / 60_000L).toInt()

    /** Whether the program is airing at [atMs]. */
    fun isOn(atMs: Long): Boolean =
        atMs in startMs until endMs

    /** Progress through the program at [atMs], 0f..1f. */
    fun progressAt(atMs: Long): Float {
        val duration = endMs - startMs
        // A zero or negative span would divide by zero, so it reports 0f.
        if (duration <= 0L) return 0f
        return ((atMs - startMs).toFloat() / duration).coerceIn(0f, 1f)
    }
}
