/*
 * Carries a playback health report as a badge, headline, lines, and nullable cause and advice.
 */
package com.example.myapplication1.ui.player

data class HealthMessage(
    val badge: String,
    val headline: String,
    val lines: List<HealthLine>,
    val cause: String?,
    val advice: String?,
)
