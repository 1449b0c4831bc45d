package com.example.myapplication1.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the [BrandColours] the theme resolves from.
 *
 * Most of the app never touches this object. Composables read [MoodColors]
 * instead.
 *
 * The `setter` is `private`: colours only change through [wear].
 */
object Brand {
    /**
     * Compose state: composables that read `colours` recompose when it is replaced. Writing a
     * value equal to the current one does not notify readers, because `BrandColours` is a data
     * class.
     */
    var colours by mutableStateOf(BrandColours.ofThisBuild())
        private set

    /**
     * Replaces the brand colours.
     *
     * Everything else downstream is computed by [BrandPalette].
     *
     * @param primary   `#RRGGBB` or `#AARRGGBB` accent colour.
     *
     * @param secondary `#RRGGBB` or `#AARRGGBB` panel colour.
     *
     * @param focus     `#RRGGBB` or `#AARRGGBB` focus ring colour.
     *
     * Each argument is independently optional. Missing or malformed values
     * keep the value currently on screen rather than blanking it out.
     */
    fun wear(primary: String?, secondary: String?, focus: String?) {
        // Read once so all three fallbacks come from the same snapshot. An unparseable argument
        // then keeps exactly the colour on screen.
        val current = colours
        colours = BrandColours(
            accent = BrandPalette.argb(primary, current.accent),
            panel  = BrandPalette.argb(secondary, current.panel),
            ring   = BrandPalette.argb(focus, current.ring)
        )
    }
}
