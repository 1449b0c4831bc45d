/*
 * Holds one episode's season, number and stream source, and derives two display labels from the
 * season and episode numbers.
 */
package com.example.myapplication1.data

data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val streamUrl: String,
    val plot: String? = null,
    val posterUrl: String? = null,
    val durationSeconds: Int? = null
) {
    /**
     * Pads each number to two digits, so season 1 episode 3 gives "S01E03", while 100 prints as
     * "100".
     */
    val code: String get() = "S%02dE%02d".format(season, number)
    /** The label "S1 E3" (no leading zeros). */
    val label: String get() = "S$season E$number"
}
