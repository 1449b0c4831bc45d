package com.example.myapplication1.data.xtream

/** A show's details plus its episodes; `seasons` lists the distinct season numbers in order. */
data class XtreamSeriesInfo(
    val seriesId: Int,
    val info: XtreamTitleInfo,
    val episodes: List<XtreamEpisode>,
) {
    /**
     * Recomputed on every read. Episodes sharing a season collapse to one entry.
     */
    val seasons: List<Int> get() = episodes.map { it.season }.distinct().sorted()
}
