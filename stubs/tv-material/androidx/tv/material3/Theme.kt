// A stand-in for androidx.tv.material3 (tv-material), which no registry here serves.
// Only the members this app calls are written, on Compose foundation.
package androidx.tv.material3

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The colours a [MaterialTheme] hands down. Only the roles the app sets exist. */
@Immutable
class ColorScheme(
    val primary: Color,
    val onPrimary: Color,
    val secondary: Color,
    val onSecondary: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    /** The colour of a focused but disabled surface's border. */
    val border: Color,
    val inverseSurface: Color,
    val inverseOnSurface: Color,
)

/** A dark [ColorScheme]; every role not given keeps a dark baseline colour. */
fun darkColorScheme(
    primary: Color = Color(0xFFD0BCFF),
    onPrimary: Color = Color(0xFF381E72),
    secondary: Color = Color(0xFFCCC2DC),
    onSecondary: Color = Color(0xFF332D41),
    background: Color = Color(0xFF1C1B1F),
    onBackground: Color = Color(0xFFE6E1E5),
    surface: Color = Color(0xFF1C1B1F),
    onSurface: Color = Color(0xFFE6E1E5),
    surfaceVariant: Color = Color(0xFF49454F),
    onSurfaceVariant: Color = Color(0xFFCAC4D0),
    border: Color = Color(0xFF938F99),
    inverseSurface: Color = Color(0xFFE6E1E5),
    inverseOnSurface: Color = Color(0xFF313033),
): ColorScheme = ColorScheme(
    primary, onPrimary, secondary, onSecondary, background, onBackground, surface, onSurface,
    surfaceVariant, onSurfaceVariant, border, inverseSurface, inverseOnSurface,
)

private fun style(size: Int, line: Int, weight: FontWeight = FontWeight.Normal, spacing: TextUnit = 0.sp) =
    TextStyle(fontSize = size.sp, lineHeight = line.sp, fontWeight = weight, letterSpacing = spacing)

/** The fifteen type slots; a slot not given keeps its default. */
@Immutable
class Typography(
    val displayLarge: TextStyle = style(57, 64, spacing = (-0.25).sp),
    val displayMedium: TextStyle = style(45, 52),
    val displaySmall: TextStyle = style(36, 44),
    val headlineLarge: TextStyle = style(32, 40),
    val headlineMedium: TextStyle = style(28, 36),
    val headlineSmall: TextStyle = style(24, 32),
    val titleLarge: TextStyle = style(22, 28),
    val titleMedium: TextStyle = style(16, 24, FontWeight.Medium, 0.15.sp),
    val titleSmall: TextStyle = style(14, 20, FontWeight.Medium, 0.1.sp),
    val bodyLarge: TextStyle = style(16, 24, spacing = 0.5.sp),
    val bodyMedium: TextStyle = style(14, 20, spacing = 0.25.sp),
    val bodySmall: TextStyle = style(12, 16, spacing = 0.4.sp),
    val labelLarge: TextStyle = style(14, 20, FontWeight.Medium, 0.1.sp),
    val labelMedium: TextStyle = style(12, 16, FontWeight.Medium, 0.5.sp),
    val labelSmall: TextStyle = style(11, 16, FontWeight.Medium, 0.5.sp),
)

/** The five shape sizes. */
@Immutable
class Shapes(
    val extraSmall: Shape = RoundedCornerShape(4.dp),
    val small: Shape = RoundedCornerShape(8.dp),
    val medium: Shape = RoundedCornerShape(12.dp),
    val large: Shape = RoundedCornerShape(16.dp),
    val extraLarge: Shape = RoundedCornerShape(28.dp),
)

private val LocalColorScheme = staticCompositionLocalOf { darkColorScheme() }
private val LocalTypography = staticCompositionLocalOf { Typography() }
private val LocalShapes = staticCompositionLocalOf { Shapes() }

/** The colour [Text] and [Icon] use when they are given none; a [Surface] provides its content colour here. */
val LocalContentColor = compositionLocalOf { Color.Black }

/** The style [Text] uses by default; [MaterialTheme] sets typography.bodyMedium, [Button] labelLarge. */
val LocalTextStyle = compositionLocalOf(structuralEqualityPolicy()) { TextStyle.Default }

/**
 * Hands [colorScheme], [typography] and [shapes] down to [content], with the scheme's onSurface as the
 * content colour and typography.bodyMedium as the text style.
 */
@Composable
fun MaterialTheme(
    colorScheme: ColorScheme = MaterialTheme.colorScheme,
    shapes: Shapes = MaterialTheme.shapes,
    typography: Typography = MaterialTheme.typography,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalColorScheme provides colorScheme,
        LocalShapes provides shapes,
        LocalTypography provides typography,
        LocalContentColor provides colorScheme.onSurface,
        LocalTextStyle provides typography.bodyMedium,
        content = content,
    )
}

/** The values of the nearest [MaterialTheme]. */
object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = LocalColorScheme.current
    val typography: Typography
        @Composable @ReadOnlyComposable get() = LocalTypography.current
    val shapes: Shapes
        @Composable @ReadOnlyComposable get() = LocalShapes.current
}
