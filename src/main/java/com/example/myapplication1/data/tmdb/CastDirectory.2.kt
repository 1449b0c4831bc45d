package com.example.myapplication1.data.tmdb

/**
 * True when the TMDB display name [full] names the person we searched for
 * (this string, the needle).
 *
 * [full] is normalised with [normaliseGenreText] so diacritics, alef forms
 * and the ة/ه swap do not break a real match.
 *
 * Whole-word containment, never a substring: "ram" must not match "Rama".
 */
internal fun String.namesThePerson(full: String): Boolean {
    // Only [full] is normalised here. The needle is compared as given, so it must already be
    // normalised. A blank needle never matches.
    val hit = normaliseGenreText(full)
    if (hit.isBlank()) return false
    if (hit == this) return true
    // The credit is longer than the needle: the needle is its first or last word(s).
    if (hit.startsWith("$this ")) return true
    if (hit.endsWith(" $this")) return true
    // The needle is longer than the credit and starts with it.
    return startsWith("$hit ")
}

/**
 * True when this credit belongs to the performer we looked up.
 *
 * Either [CastMember.name] or [CastMember.originalName] matching is enough.
 */
internal fun CastMember.isCalled(needle: String): Boolean =
    needle.namesThePerson(name) ||
        originalName?.let(needle::namesThePerson) == true
