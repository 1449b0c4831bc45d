// A stand-in for androidx.tv.material3 (tv-material), which no registry here serves.
// Only the members this app calls are written, on Compose foundation.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A border stroke drawn along [shape]; left at its default, the border follows the surface's own shape. */
@Immutable
class Border(val border: BorderStroke, val shape: Shape = SurfaceShape)

/** A border's default shape: it marks "use the surface's shape" and is never drawn itself. */
internal object SurfaceShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        RectangleShape.createOutline(size, layoutDirection, density)
}

internal val NoBorder = Border(BorderStroke(0.dp, Color.Transparent))

/** A clickable surface's shape in each state. */
@Immutable
class ClickableSurfaceShape internal constructor(
    internal val shape: Shape,
    internal val focusedShape: Shape,
    internal val pressedShape: Shape,
    internal val disabledShape: Shape,
    internal val focusedDisabledShape: Shape,
)

/** A clickable surface's container and content colours in each state. */
@Immutable
class ClickableSurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
    internal val pressedContainerColor: Color,
    internal val pressedContentColor: Color,
    internal val disabledContainerColor: Color,
    internal val disabledContentColor: Color,
)

/** A clickable surface's scale in each state. */
@Immutable
class ClickableSurfaceScale internal constructor(
    internal val scale: Float,
    internal val focusedScale: Float,
    internal val pressedScale: Float,
    internal val disabledScale: Float,
    internal val focusedDisabledScale: Float,
)

/** A clickable surface's border in each state. */
@Immutable
class ClickableSurfaceBorder internal constructor(
    internal val border: Border,
    internal val focusedBorder: Border,
    internal val pressedBorder: Border,
    internal val disabledBorder: Border,
    internal val focusedDisabledBorder: Border,
)

/** The parameters of a clickable [Surface]. */
object ClickableSurfaceDefaults {
    fun shape(
        shape: Shape = RoundedCornerShape(8.dp),
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
        disabledShape: Shape = shape,
        focusedDisabledShape: Shape = disabledShape,
    ) = ClickableSurfaceShape(shape, focusedShape, pressedShape, disabledShape, focusedDisabledShape)

    /** Pressed colours follow the focused ones; disabled ones are the idle ones, faded. */
    @Composable
    @ReadOnlyComposable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.inverseSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.inverseOnSurface,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor.copy(alpha = containerColor.alpha * 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = contentColor.alpha * 0.38f),
    ) = ClickableSurfaceColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor, disabledContainerColor, disabledContentColor,
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
        pressedScale: Float = scale,
        disabledScale: Float = scale,
        focusedDisabledScale: Float = disabledScale,
    ) = ClickableSurfaceScale(scale, focusedScale, pressedScale, disabledScale, focusedDisabledScale)

    /** No border by default, but a focused disabled surface gets one in the scheme's border colour. */
    @Composable
    @ReadOnlyComposable
    fun border(
        border: Border = NoBorder,
        focusedBorder: Border = border,
        pressedBorder: Border = focusedBorder,
        disabledBorder: Border = border,
        focusedDisabledBorder: Border = Border(BorderStroke(2.dp, MaterialTheme.colorScheme.border)),
    ) = ClickableSurfaceBorder(border, focusedBorder, pressedBorder, disabledBorder, focusedDisabledBorder)
}

/**
 * A focusable surface that runs [onClick] on Enter or D-pad centre and on a tap, and [onLongClick] on a
 * held key or a long press. It stays focusable when disabled (so D-pad navigation can land on it) but
 * then ignores clicks. Its container colour, shape, scale and border follow its state (focused, pressed,
 * disabled), and [content] sees the state's content colour as [LocalContentColor].
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()

    val surfaceShape: Shape
    val container: Color
    val ink: Color
    val size: Float
    val edge: Border
    when {
        !enabled -> {
            surfaceShape = if (focused) shape.focusedDisabledShape else shape.disabledShape
            container = colors.disabledContainerColor
            ink = colors.disabledContentColor
            size = if (focused) scale.focusedDisabledScale else scale.disabledScale
            edge = if (focused) border.focusedDisabledBorder else border.disabledBorder
        }
        pressed -> {
            surfaceShape = shape.pressedShape
            container = colors.pressedContainerColor
            ink = colors.pressedContentColor
            size = scale.pressedScale
            edge = border.pressedBorder
        }
        focused -> {
            surfaceShape = shape.focusedShape
            container = colors.focusedContainerColor
            ink = colors.focusedContentColor
            size = scale.focusedScale
            edge = border.focusedBorder
        }
        else -> {
            surfaceShape = shape.shape
            container = colors.containerColor
            ink = colors.contentColor
            size = scale.scale
            edge = border.border
        }
    }
    val animatedScale by animateFloatAsState(size, tween(durationMillis = 120), label = "surface scale")
    val edgeShape = if (edge.shape === SurfaceShape) surfaceShape else edge.shape

    // Unlike the clickable Surface in tv-material, this stub's Surface takes no tonalElevation or
    // per-state glow and draws no glow. Only the shape, container and content colours, scale and
    // border chosen above change with focus, press and enabled state.
    Box(
        modifier
            .graphicsLayer {
                scaleX = animatedScale
                scaleY = animatedScale
            }
            .tvClickable(enabled, source, onClick, onLongClick)
            .background(container, surfaceShape)
            .then(if (edge.border.width > 0.dp) Modifier.border(edge.border, edgeShape) else Modifier)
            .clip(surfaceShape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides ink) { content() }
    }
}

private fun Key.isSelect() = this == Key.DirectionCenter || this == Key.Enter || this == Key.NumPadEnter

/**
 * Focusable (always) and clickable (when [enabled]) by key, touch and accessibility; emits the press
 * interactions [source] needs for the pressed state.
 */
@Composable
private fun Modifier.tvClickable(
    enabled: Boolean,
    source: MutableInteractionSource,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
): Modifier {
    val click by rememberUpdatedState(onClick)
    val longClick by rememberUpdatedState(onLongClick)
    val scope = rememberCoroutineScope()
    val longPressMillis = LocalViewConfiguration.current.longPressTimeoutMillis
    // The key press under way: its interaction, its long-press timer, and whether the timer fired.
    val keyPress = remember { KeyPress() }
    fun endKeyPress(cancelled: Boolean) {
        val press = keyPress.press ?: return
        keyPress.timer?.cancel()
        keyPress.press = null
        scope.launch { source.emit(if (cancelled) PressInteraction.Cancel(press) else PressInteraction.Release(press)) }
    }
    DisposableEffect(enabled) { onDispose { endKeyPress(cancelled = true) } }

    val keys = if (!enabled) Modifier else Modifier.onKeyEvent { event ->
        if (!event.key.isSelect()) return@onKeyEvent false
        when (event.type) {
            KeyEventType.KeyDown -> {
                if (keyPress.press == null) {
                    val press = PressInteraction.Press(Offset.Zero)
                    keyPress.press = press
                    keyPress.longFired = false
                    scope.launch { source.emit(press) }
                    keyPress.timer = longClick?.let {
                        scope.launch {
                            delay(longPressMillis)
                            keyPress.longFired = true
                            longClick?.invoke()
                        }
                    }
                }
                true
            }
            KeyEventType.KeyUp -> {
                if (keyPress.press == null) return@onKeyEvent false
                val fired = keyPress.longFired
                endKeyPress(cancelled = fired)
                if (!fired) click()
                true
            }
            else -> false
        }
    }
    val touch = if (!enabled) Modifier else Modifier.pointerInput(source, longClick != null) {
        detectTapGestures(
            onPress = { offset ->
                val press = PressInteraction.Press(offset)
                source.emit(press)
                source.emit(if (tryAwaitRelease()) PressInteraction.Release(press) else PressInteraction.Cancel(press))
            },
            onLongPress = if (longClick != null) { _ -> longClick?.invoke() } else null,
            onTap = { click() },
        )
    }
    return this
        .semantics(mergeDescendants = true) {
            role = Role.Button
            onClick { if (enabled) click(); enabled }
            longClick?.let { onLongClick { if (enabled) it(); enabled } }
            if (!enabled) disabled()
        }
        .then(keys)
        .onFocusChanged { if (!it.isFocused) endKeyPress(cancelled = true) }
        .focusable(interactionSource = source)
        .then(touch)
}

private class KeyPress {
    var press: PressInteraction.Press? = null
    var timer: Job? = null
    var longFired = false
}
