/*
 * Holds one title's display fields and builds its summary line, with episodes and the first
 * episode derived from seasons on each access.
 */
package com.example.myapplication1.data

import com.example.myapplication1.R

data class TitleDetail(
    val id: String,
    val title: String,
    val year: String? = null,
    val rating: String? = null,
    val runtimeMinutes: Int? = null,
    val genres: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val plot: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val trailerUrl: String? = null,
    val streamUrl: String? = null,
    val seasons: List<Season> = emptyList(),
) {
    val episodes: List<Episode> get() = seasons.flatMap { it.episodes }
    val firstEpisode: Episode? get() = seasons.firstOrNull()?.episodes?.firstOrNull()

    /**
     * Drops null parts and joins the rest with bullets, so runtime appears only when there are no
     * seasons; year 2020 with 95 minutes gives "2020  •  1h 35m".
     */
    fun metaLine(): String {
        val seasonCount = seasons.size
        val parts = listOfNotNull(
            year,
            seasonCount.takeIf { it > 0 }
                ?.let { count -> if (count == 1) SettingsStore.text(R.string.one_season) else SettingsStore.text(R.string.seasons_count, count) },
            runtimeMinutes?.takeIf { it > 0 && seasons.isEmpty() }?.let { formatRuntime(it) },
            genres?.takeIf { it.isNotBlank() },
        )
        return parts.joinToString("  •  ")
    }

    private fun formatRuntime(minutes: Int): String {
        // Whole hours come from integer division and the remainder gives minutes, so 45 gives
        // "45m".
        return if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"
    }

    companion object {
        val Empty = TitleDetail(id = "", title = "")
    }
}
