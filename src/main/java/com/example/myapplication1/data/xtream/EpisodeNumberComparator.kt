/*
 * Orders episodes by their number field, lowest number first.
 */
package com.example.myapplication1.data.xtream

internal class EpisodeNumberComparator : Comparator<XtreamEpisode> {
    override fun compare(a: XtreamEpisode, b: XtreamEpisode) =
        a.number.compareTo(b.number)
}
