package com.example.myapplication1.data.tmdb

// -----------------------------------------------------------------------------
// Shared matching
// -----------------------------------------------------------------------------

private val NORMALISED_TERMS: Map<Genre, List<String>> by lazy {
    // Terms are normalised once, on first use, so matching does not redo it on every call.
    Genre.entries.associateWith { g -> g.terms.map(::normaliseGenreText) }
}

/**
 * Does this genre cover the panel's own [panelGenre] word?
 *
 * True when any of the genre's normalised terms occurs in the normalised
 * [panelGenre].
 */
fun Genre.matchesPanelGenre(panelGenre: String?): Boolean {
    if (panelGenre == null) return false
    val hay = normaliseGenreText(panelGenre)
    if (hay.isBlank()) return false
    val terms = NORMALISED_TERMS.getValue(this)
    if (terms.isEmpty()) return false
    // This is plain substring containment, unlike name matching, so a term also matches inside a
    // longer word.
    return terms.any { it in hay }
}

private val GENRE_DIACRITICS = Regex("[\\u064B-\\u0652\\u0640]")
/**
 * Runs collapse to one space: "Action / Adventure" becomes "action adventure".
 */
private val GENRE_SEPARATORS = Regex("[\\s/,،|\\-_]+")

/**
 * Collapse everything about a string except which words it contains:
 * lowercases, strips Arabic diacritics and tatweel, unifies alef forms,
 * ى→ي and ة→ه, and turns separator runs into single spaces.
 */
fun normaliseGenreText(raw: String): String =
    raw.lowercase()
        .replace(GENRE_DIACRITICS, "")   // tashkeel + tatweel
        .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
        .replace('ى', 'ي').replace('ة', 'ه')
        .replace(GENRE_SEPARATORS, " ").trim()
