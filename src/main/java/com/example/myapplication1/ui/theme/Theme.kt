/*
 * Wraps screens in the TV Material theme with a dark colour scheme drawn from MoodColors, whose
 * accent, focus and panel-derived values follow Brand.colours. Because Brand.colours is Compose
 * snapshot state, reading it here ties the theme to Brand.wear. The scheme is rebuilt only when
 * that value changes. Shapes and MoodTypography are fixed.
 */
package com.example.myapplication1.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Shapes
import androidx.tv.material3.darkColorScheme

/**
 * Built once at file level and shared by every MoodTvTheme call; not derived from the brand.
 */
private val MoodShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(16.dp)
)

/**
 * The dark scheme every screen reads.
 *
 * Keyed on the resolved [BrandColours], so a later `Brand.wear` rebuilds the
 * scheme instead of keeping the colours captured on first composition.
 */
@Composable
fun MoodTvTheme(content: @Composable () -> Unit) {
    // Reading the state outside remember makes this composable recompose after Brand.wear.
    val brand = Brand.colours
    // BrandColours is a data class, so the key compares its three Long values, and a wear with
    // identical colours keeps the old scheme.
    val scheme = remember(brand) {
        // The MoodColors getters read Brand.colours when called, so they match the key. Both
        // secondary and surfaceVariant take surfaceElevated.
        darkColorScheme(
            primary = MoodColors.gold,
            onPrimary = MoodColors.onAccent,
            secondary = MoodColors.surfaceElevated,
            onSecondary = MoodColors.textPrimary,
            background = MoodColors.background,
            onBackground = MoodColors.textPrimary,
            surface = MoodColors.surface,
            onSurface = MoodColors.textPrimary,
            surfaceVariant = MoodColors.surfaceElevated,
            onSurfaceVariant = MoodColors.textSecondary,
            border = MoodColors.focus,
            inverseSurface = MoodColors.surfaceHover,
            inverseOnSurface = MoodColors.textPrimary
        )
    }
    // The same shapes and typography are passed on every brand change.
    MaterialTheme(
        colorScheme = scheme,
        typography = MoodTypography,
        shapes = MoodShapes,
        content = content
    )
}
