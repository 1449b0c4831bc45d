package com.example.myapplication1.data.xtream

/**
 * Missing and zero timestamps compare equal; only negative values sort after them.
 */
internal class VodAddedDescendingComparator : Comparator<XtreamVodStream> {
    override fun compare(a: XtreamVodStream, b: XtreamVodStream): Int {
        // Newest first; a missing timestamp counts as 0.
        val av = a.addedSeconds ?: 0L
        val bv = b.addedSeconds ?: 0L
        return bv.compareTo(av)
    }
}
