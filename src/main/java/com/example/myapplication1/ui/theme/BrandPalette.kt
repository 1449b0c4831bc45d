package com.example.myapplication1.ui.theme

import kotlin.ranges.coerceIn
import kotlin.text.removePrefix
import kotlin.text.toLongOrNull
import kotlin.text.trim

/**
 * Colour arithmetic, plus the one parser that understands `#RRGGBB`.
 *
 * A pure object with no Android imports: everything here works in `Long`s.
 */
object BrandPalette {

    /** Parse `#RRGGBB` or `#AARRGGBB`. Anything else keeps [fallback]. */
    fun argb(hex: String?, fallback: Long): Long {
        // Null input returns the fallback. Surrounding whitespace and one leading `#` are dropped,
        // so " #C2C2C2 " parses the same as "C2C2C2".
        val clean = hex?.trim()?.removePrefix("#") ?: return fallback
        // Only 6 or 8 digits are accepted. The short form "#FFF" keeps the fallback.
        if (clean.length != 6 && clean.length != 8) return fallback
        // `toLongOrNull` alone would accept a leading sign, so "-12345" would come out negative.
        // This check rejects any non-hex character first.
        if (clean.any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' }) return fallback
        // At most eight hex digits fit well inside a `Long`, so this cannot overflow.
        val value = clean.toLongOrNull(16) ?: return fallback
        // Six digits get full alpha: "#C2C2C2" becomes 0xFFC2C2C2. Eight digits keep their own
        // alpha, so "#00112233" stays fully transparent.
        return if (clean.length == 6) value or ALPHA else value
    }

    /** Blend toward white. `amount` 0..1. */
    fun lighten(color: Long, amount: Float): Long = mix(color, WHITE, amount)

    /** Blend toward black. `amount` 0..1. */
    fun darken(color: Long, amount: Float): Long = mix(color, BLACK, amount)

    /** Blend [from] toward [to] by `amount` 0..1, keeping the alpha of [from]. */
    fun mix(from: Long, to: Long, amount: Float): Long {
        // Clamped so an out-of-range amount never overshoots past [to] or reverses direction.
        val t = amount.coerceIn(0f, 1f)
        fun chan(shift: Int): Long {
            val a = (from shr shift) and 0xFF
            val b = (to shr shift) and 0xFF
            // Linear per channel, truncated toward zero. Darkening 0x47 (71) by 0.55 gives 71 -
            // 39.05 = 31.95, which becomes 31 (0x1F).
            return (a + ((b - a) * t)).toInt().coerceIn(0, 255).toLong()
        }
        // Alpha comes from [from] only. The alpha of [to] never affects the result.
        return (from and OPAQUE) or (chan(16) shl 16) or (chan(8) shl 8) or chan(0)
    }

    /**
     * Pick the readable ink for a surface: dark ink on a pale colour, pale ink
     * on a dark one.
     *
     * @param onLight      ARGB ink to use on light surfaces.
     *
     * @param onDark       ARGB ink to use on dark surfaces.
     *
     * @return whichever of [onLight]/[onDark] reads best on [color].
     */
    fun contrasting(color: Long, onLight: Long = INK, onDark: Long = PAPER): Long =
        if (luminance(color) > 0.45f) onLight else onDark

    /**
     * Perceived brightness of a colour, 0 (dark) to 1 (light).
     *
     * Uses the Rec. 709 luma weighting rather than a plain average.
     */
    fun luminance(color: Long): Float {
        val r = ((color shr 16) and 0xFF).toInt()
        val g = ((color shr 8) and 0xFF).toInt()
        val b = (color and 0xFF).toInt()
        // Alpha is ignored and the weights sum to 1, so white gives 1.0. For example, 0xFFC2C2C2
        // gives 194/255 ≈ 0.76, which is above 0.45, so `contrasting` returns INK.
        return (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f
    }

    private const val OPAQUE: Long = 0xFF000000L
    private const val BLACK: Long = 0xFF000000L
    private const val WHITE: Long = 0xFFFFFFFFL
    /**
     * Same value as `MoodColors.background`.
     */
    private const val INK: Long = 0xFF0C0D10L
    /**
     * Same value as `MoodColors.textPrimary`.
     */
    private const val PAPER: Long = 0xFFF3F5F8L

    /**
     * The alpha byte OR'd onto six-digit colours.
     */
    private const val ALPHA: Long = OPAQUE
}
