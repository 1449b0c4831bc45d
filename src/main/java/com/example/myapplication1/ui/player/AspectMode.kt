/*
 * Lists the player's aspect modes, each with a label string resource and, for fixed shapes, a
 * width-to-height ratio; next cycles them in declaration order.
 */
package com.example.myapplication1.ui.player

import com.example.myapplication1.R

enum class AspectMode(val label: Int, val ratio: Float? = null) {
    Normal(R.string.aspect_normal),
    Full(R.string.aspect_full),
    Zoom(R.string.aspect_zoom),
    Reduced(R.string.aspect_reduced),
    Ratio4x3(R.string.aspect_4_3, ratio = 4f / 3f),
    Ratio16x9(R.string.aspect_16_9, ratio = 16f / 9f),
    Ratio235(R.string.aspect_235, ratio = 2.35f);

    /**
     * Wraps around: Ratio235 has ordinal 6, so (6 + 1) % 7 = 0 yields Normal.
     */
    val next: AspectMode get() = entries[(ordinal + 1) % entries.size]

    /** VLC video-aspect-ratio value for fixed ratios; null for the other modes. */
    val vlcRatio: String? get() = when (this) {
        Ratio4x3 -> "4:3"
        Ratio16x9 -> "16:9"
        Ratio235 -> "235:100"
        else -> null
    }
}
