package com.example.myapplication1.data.xtream

/**
 * compareValues ranks null lowest, so swapping the arguments puts nulls last.
 */
internal class NewReleasesFirstComparator : Comparator<XtreamVodStream> {
    // Newest first by added time; streams without one go last.
    override fun compare(a: XtreamVodStream, b: XtreamVodStream): Int =
        compareValues(b.addedSeconds, a.addedSeconds)
}
