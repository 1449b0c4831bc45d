package com.example.myapplication1.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The named colours the design refers to.
 *
 * Accent and focus colours come straight from [Brand]; panel-based surfaces
 * are derived from the brand panel by [BrandPalette], and keep their stock
 * values while the panel is the stock one.
 */
object MoodColors {

    // --- Surfaces & text: not derivable from the brand colours, kept by hand ---
    val background = Color(0xFF0C0D10)
    val backgroundLift = Color(0xFF1B1D22)
    val textPrimary = Color(0xFFF3F5F8)
    val textSecondary = Color(0xFF9AA3B2)
    val textTertiary = Color(0xFF636D7C)
    val notification = Color(0xFFE5484D)
    /**
     * The only hand-picked colour here that is not opaque (alpha 0xE6).
     */
    val scrim = Color(0xE60C0D10)


    // --- Derived panel colours: only swap when the panel was swapped. ---

    /** The panel, darkened. */
    val sidebar: Color
        get() = panel(0xFF011830, darker = 0.55f)

    /** The panel, darkened a little less. */
    val surface: Color
        get() = panel(0xFF05203D, darker = 0.35f)

    /** The panel itself. */
    val surfaceElevated: Color
        get() = panel(0xFF0B2C4F, darker = 0f)

    /** The panel, lightened a little. */
    val surfaceHover: Color
        get() = panel(0xFF14385E, lighter = 0.12f)

    /** The panel, darkened the most. */
    val logoNavy: Color
        get() = panel(0xFF01172E, darker = 0.62f)

    /** A hairline: the panel, lifted. */
    val outline: Color
        get() = panel(0xFF2A4057, lighter = 0.20f)

    // --- The accent ---

    /** The brand accent. */
    val gold: Color
        get() = Color(Brand.colours.accent)

    /** The accent, lightened. */
    val goldBright: Color
        get() = Color(
            if (stockAccent) 0xFFE7C263
            else BrandPalette.lighten(Brand.colours.accent, 0.22f)
        )

    /** The accent, darkened. */
    val goldDim: Color
        get() = Color(
            if (stockAccent) 0xFF83682C
            else BrandPalette.darken(Brand.colours.accent, 0.38f)
        )

    /** The focus ring. */
    val focus: Color
        get() = Color(Brand.colours.ring)

    /** Ink on a filled accent button, whichever end of the scale [gold] lands. */
    val onAccent: Color
        get() = Color(BrandPalette.contrasting(Brand.colours.accent))

    /**
     * Exact `Long` comparison. Any accent other than 0xFFD5AB49, including the build's own, takes
     * the computed shades.
     */
    private val stockAccent: Boolean
        get() = Brand.colours.accent == BrandColours.STOCK_ACCENT

    /**
     * A panel-derived colour: [stock] while the panel is the stock one,
     * otherwise the panel darkened or lightened by the given amount.
     */
    private fun panel(stock: Long, darker: Float = 0f, lighter: Float = 0f): Color {
        // Read on every access, so a composable using these getters is subscribed to
        // `Brand.colours`.
        val panel = Brand.colours.panel
        // The stock panel short-circuits to the hand-picked value and skips any computation.
        if (panel == BrandColours.STOCK_PANEL) return Color(stock)
        val shaded = when {
            // When both amounts are given, `darker` wins. With the build's panel 0xFF474747,
            // `Sidebar` comes out as 0xFF1F1F1F.
            darker > 0f  -> BrandPalette.darken(panel, darker)
            lighter > 0f -> BrandPalette.lighten(panel, lighter)
            else         -> panel
        }
        return Color(shaded)
    }

}
