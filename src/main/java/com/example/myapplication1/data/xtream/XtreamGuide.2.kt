package com.example.myapplication1.data.xtream

import java.util.Calendar
import java.util.TimeZone

/** Collapses a display name / XMLTV id to a join key: lowercased, with whitespace and
 *  separator characters (`._-|:()[]`) removed. */
internal fun key(raw: String): String =
    raw.lowercase().replace(NOISE, "").trim()

private val NOISE = Regex("[\\s._\\-|:()\\[\\]]+")

/**
 * XMLTV's timestamp: "20260711210000 +0200" - wall time plus an optional UTC offset.
 * Returns epoch millis, or 0 when the stamp can't be parsed.
 */
internal fun xmltvTime(raw: String?): Long {
    val s = raw?.trim().orEmpty()
    if (s.length < 14) return 0L
    val stamp = s.take(14)
    if (stamp.any { !it.isDigit() }) return 0L

    val rest = s.drop(14).trim()
    var offsetMinutes = 0L
    // The offset needs a sign plus four characters. A missing suffix counts as UTC, but
    // non-numeric offset digits give 0.
    if (rest.length >= 5 && (rest[0] == '+' || rest[0] == '-')) {
        val sign = if (rest[0] == '-') -1 else 1
        val hh = rest.substring(1, 3).toIntOrNull() ?: return 0L
        val mm = rest.substring(3, 5).toIntOrNull() ?: return 0L
        offsetMinutes = sign * (hh * 60 + mm).toLong()
    }

    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        // Drops the current time's milliseconds, so the result is whole seconds.
        clear()
        set(stamp.substring(0, 4).toInt(), stamp.substring(4, 6).toInt() - 1,
            stamp.substring(6, 8).toInt(), stamp.substring(8, 10).toInt(),
            stamp.substring(10, 12).toInt(), stamp.substring(12, 14).toInt())
    }
    // Subtracts the offset to reach UTC: 21:00 at +0200 is 19:00 UTC, so 120 minutes (7,200,000
    // ms) come off.
    return cal.timeInMillis - offsetMinutes * 60_000L
}
