package com.example.myapplication1.ui.theme

/**
 * The three colours the app resolves from.
 *
 * `@param accent`: the colour for buttons and other highlights.
 *
 * `@param panel`: the colour sitting behind content.
 *
 * `@param ring`: the focus ring.
 *
 * The derived shades in [MoodColors] are computed from these by
 * [BrandPalette]. Colours that can't be derived from accent/panel (text,
 * status colours, scrims) stay hand-picked in [MoodColors].
 */
data class BrandColours(
    val accent: Long,
    val panel: Long,
    val ring: Long
) {
    companion object {
        // --- Stock: the fallbacks when a colour can't be parsed ---
        const val STOCK_ACCENT = 0xFFD5AB49L
        /**
         * Both stock constants also act as markers. `MoodColors` returns its hand-picked shades
         * only while accent or panel equals these exact values. Changing them changes which shades
         * are shown. `ring` has no constant of its own and falls back to the stock accent.
         */
        const val STOCK_PANEL  = 0xFF0B2C4FL

        /**
         * The values this build uses until [Brand.wear] hands it others.
         */
        fun ofThisBuild(): BrandColours = BrandColours(
            accent = BrandPalette.argb("#C2C2C2", STOCK_ACCENT),
            panel  = BrandPalette.argb("#474747", STOCK_PANEL),
            ring   = BrandPalette.argb("#D6D6D6", STOCK_ACCENT)
        )
    }
}
