// A stand-in for androidx.tv.material3 (tv-material), which no registry here serves.
// Only the members this app calls are written, on Compose foundation.
package androidx.tv.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** A button's shape in each state. */
@Immutable
class ButtonShape internal constructor(internal val surface: ClickableSurfaceShape)

/** A button's container and content colours in each state. */
@Immutable
class ButtonColors internal constructor(internal val surface: ClickableSurfaceColors)

/** A button's scale in each state. */
@Immutable
class ButtonScale internal constructor(internal val surface: ClickableSurfaceScale)

/** A button's border in each state. */
@Immutable
class ButtonBorder internal constructor(internal val surface: ClickableSurfaceBorder)

/** The parameters of a [Button]. */
object ButtonDefaults {
    internal val ContentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)

    fun shape(
        shape: Shape = RoundedCornerShape(percent = 50),
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
        disabledShape: Shape = shape,
        focusedDisabledShape: Shape = disabledShape,
    ) = ButtonShape(ClickableSurfaceDefaults.shape(shape, focusedShape, pressedShape, disabledShape, focusedDisabledShape))

    /** Pressed colours follow the focused ones; disabled ones are the idle ones, faded. */
    @Composable
    @ReadOnlyComposable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f),
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.inverseOnSurface,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor.copy(alpha = containerColor.alpha * 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = contentColor.alpha * 0.38f),
    ) = ButtonColors(
        ClickableSurfaceDefaults.colors(
            containerColor, contentColor, focusedContainerColor, focusedContentColor,
            pressedContainerColor, pressedContentColor, disabledContainerColor, disabledContentColor,
        )
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
        pressedScale: Float = scale,
        disabledScale: Float = scale,
        focusedDisabledScale: Float = disabledScale,
    ) = ButtonScale(ClickableSurfaceDefaults.scale(scale, focusedScale, pressedScale, disabledScale, focusedDisabledScale))

    /** No border by default, but a focused disabled button gets one in the scheme's border colour. */
    @Composable
    @ReadOnlyComposable
    fun border(
        border: Border = NoBorder,
        focusedBorder: Border = border,
        pressedBorder: Border = focusedBorder,
        disabledBorder: Border = border,
        focusedDisabledBorder: Border = Border(
            androidx.compose.foundation.BorderStroke(2.dp, MaterialTheme.colorScheme.border)
        ),
    ) = ButtonBorder(ClickableSurfaceDefaults.border(border, focusedBorder, pressedBorder, disabledBorder, focusedDisabledBorder))
}

/**
 * A clickable [Surface] laying out [content] in a centred row inside [contentPadding], with
 * typography.labelLarge as the text style.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    scale: ButtonScale = ButtonDefaults.scale(),
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors = ButtonDefaults.colors(),
    border: ButtonBorder = ButtonDefaults.border(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        onLongClick = onLongClick,
        enabled = enabled,
        shape = shape.surface,
        colors = colors.surface,
        scale = scale.surface,
        border = border.surface,
        interactionSource = interactionSource,
    ) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.labelLarge) {
            Row(
                Modifier.defaultMinSize(minWidth = 58.dp, minHeight = 40.dp).padding(contentPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}
