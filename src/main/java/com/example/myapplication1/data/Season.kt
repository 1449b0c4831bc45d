/*
 * Holds a season's episodes, with a label that falls back to "Season N" when the text is empty.
 */
package com.example.myapplication1.data

import com.example.myapplication1.R

data class Season(
    val number: Int,
    val episodes: List<Episode>,
) {
    val label: String
        get() = SettingsStore.text(R.string.season_number, number)
            .ifEmpty { "Season $number" }
}
