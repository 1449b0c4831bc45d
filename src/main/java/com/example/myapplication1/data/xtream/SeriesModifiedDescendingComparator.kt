package com.example.myapplication1.data.xtream

internal class SeriesModifiedDescendingComparator : Comparator<XtreamSeries> {
    override fun compare(a: XtreamSeries, b: XtreamSeries): Int {
        // Most recently modified first; a missing value counts as 0.
        val av = a.lastModifiedSeconds ?: 0L
        val bv = b.lastModifiedSeconds ?: 0L
        // Comparing b to a gives descending order; compareTo cannot overflow like subtraction.
        return bv.compareTo(av)
    }
}
