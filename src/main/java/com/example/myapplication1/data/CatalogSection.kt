package com.example.myapplication1.data

import androidx.annotation.StringRes
import com.example.myapplication1.R

/** The three catalogue sections, as labels ([label]) and the "all X" title ([allLabel]). */
enum class CatalogSection(
    @StringRes val label: Int,
    @StringRes val allLabel: Int,
    /** The section's count text. */
    @StringRes val count: Int,
    /** The section's noun. */
    @StringRes val word: Int,
) {
    /**
     * Each entry gives four string resource IDs in constructor order: label, allLabel, count,
     * word. Swapping two would show the wrong text.
     */
    LiveTv(R.string.section_live_tv, R.string.section_all_live_tv,
        R.string.section_count_live_tv, R.string.section_word_live_tv),
    Movies(R.string.section_movies, R.string.section_all_movies,
        R.string.section_count_movies, R.string.section_word_movies),
    Series(R.string.section_series, R.string.section_all_series,
        R.string.section_count_series, R.string.section_word_series),
}
