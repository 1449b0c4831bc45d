// A stand-in for androidx.tv.material3 (tv-material), which no registry here serves.
// Only the members this app calls are written, on Compose foundation.
package androidx.tv.material3

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Text in [style] (by default [LocalTextStyle]). Its colour is [color], else the style's colour, else
 * [LocalContentColor]: so `Color.Unspecified` inside a [Surface] takes the surface's content colour.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    val ink = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    BasicText(
        text = text,
        modifier = modifier,
        style = style.merge(
            TextStyle(
                color = ink,
                fontSize = fontSize,
                fontWeight = fontWeight,
                letterSpacing = letterSpacing,
                textAlign = textAlign ?: TextAlign.Unspecified,
                lineHeight = lineHeight,
            )
        ),
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
    )
}

/**
 * [imageVector] drawn at its own size (24dp for the Material icons) unless [modifier] sizes it, tinted
 * with [tint] ([LocalContentColor] by default; `Color.Unspecified` draws it untinted).
 */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    val painter = rememberVectorPainter(imageVector)
    val filter = remember(tint) { if (tint.isSpecified) ColorFilter.tint(tint) else null }
    val own = painter.intrinsicSize
    val size = if (own.isSpecified) with(LocalDensity.current) { Modifier.size(own.width.toDp(), own.height.toDp()) }
    else Modifier.size(24.dp)
    val described = if (contentDescription == null) Modifier else Modifier.semantics {
        this.contentDescription = contentDescription
        role = Role.Image
    }
    androidx.compose.foundation.layout.Box(
        modifier.then(size).then(described)
            .paint(painter, colorFilter = filter, contentScale = ContentScale.Fit)
    )
}
