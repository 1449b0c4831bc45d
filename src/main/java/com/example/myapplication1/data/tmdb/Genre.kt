package com.example.myapplication1.data.tmdb

import java.util.Locale

/**
 * The genres the search screen offers. [terms] are the words (English and Arabic) a panel's
 * group or an item's genre field uses for it; [tmdbId] is TMDB's movie genre, [tmdbSeriesId] its
 * TV genre, and [tvKeyword] the TMDB keyword searched for series where TV has no such genre.
 */
enum class Genre(
    val label: String,
    val arabicLabel: String,
    val terms: List<String>,
    val tmdbId: Int?,
    val tmdbSeriesId: Int?,
    val tvKeyword: String? = null,
) {
    Action("Action", "أكشن", listOf("action", "أكشن", "اكشن", "حركة"), 28, 10759),
    Comedy("Comedy", "كوميدي", listOf("comedy", "كوميدي", "كوميديا"), 35, 35),
    Drama("Drama", "دراما", listOf("drama", "دراما"), 18, 18),
    Romance("Romance", "رومانسي", listOf("romance", "romantic", "رومانسي", "رومانسية"), 10749, null, "romance"),
    Horror("Horror", "رعب", listOf("horror", "رعب"), 27, null, "horror"),
    Thriller("Thriller", "إثارة", listOf("thriller", "suspense", "إثارة", "تشويق"), 53, null, "thriller"),
    Crime("Crime", "جريمة", listOf("crime", "جريمة"), 80, 80),
    SciFi("Sci-Fi", "خيال علمي", listOf("sci-fi", "science fiction", "خيال علمي"), 878, 10765),
    Animation("Animation", "رسوم متحركة", listOf("animation", "cartoon", "anime", "رسوم متحركة", "كرتون"), 16, 16),
    Family("Family", "عائلي", listOf("family", "kids", "عائلي", "أطفال"), 10751, 10751),
    Documentary("Documentary", "وثائقي", listOf("documentary", "وثائقي"), 99, 99),
    History("History", "تاريخي", listOf("history", "historical", "تاريخي"), 36, null, "history"),
    War("War", "حرب", listOf("war", "حرب", "حربي"), 10752, 10768),
    ;

    /** The label in the UI's language. */
    val displayLabel: String get() = if (Locale.getDefault().language == "ar") arabicLabel else label
}
