package com.example.myapplication1.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlin.math.roundToInt

private const val Separator = "      •      "

/** Marquee speed in logical px/second. */
private val TickerSpeed = 70.dp

/** A single-line, left-to-right scrolling marquee of [messages]. One continuous
 *  line — the set is joined with a bullet separator and scrolled as one run, so
 *  several messages read as a single drifting line.
 *
 *  Implementation note: the text is moved by an Animatable-driven offset at a
 *  constant speed, so the time to cross grows with the text and box width.
 */
@Composable
fun MessageTicker(messages: List<String>, modifier: Modifier = Modifier) {
    // With no messages, an empty Box still applies the caller's modifier, so the layout slot stays
    // but nothing animates.
    if (messages.isEmpty()) {
        Box(modifier)
        return
    }
    val text = messages.joinToString(Separator)

    val density = LocalDensity.current
    val pxPerSecond = with(density) { TickerSpeed.toPx() }

    BoxWithConstraints(
        modifier = modifier.clipToBounds(),
        contentAlignment = Alignment.CenterStart,
    ) {
        val boxWidthPx = constraints.maxWidth
        // Both states are keyed on text, so new text starts again from offset 0 and an unmeasured
        // width of 0.
        val translateX = remember(text) { Animatable(0f) }
        var textWidthPx by remember(text) { mutableIntStateOf(0) }

        // Changes to text, box width or measured width cancel this effect and start a new loop
        // from startX.
        LaunchedEffect(text, boxWidthPx, textWidthPx) {
            // A width of 0 means the text or box is not measured yet, so no distance can be
            // computed.
            if (textWidthPx == 0 || boxWidthPx == 0) return@LaunchedEffect
            val startX = -textWidthPx.toFloat()
            val endX = boxWidthPx.toFloat()
            // Speed is constant, so duration follows distance: a 500 px text in a 900 px box at
            // 140 px/s crosses 1400 px in 10000 ms.
            val durationMillis = (((endX - startX) / pxPerSecond) * 1000f).roundToInt()
            // Infinite ticker: reset off-screen-left then glide left→right, forever.
            translateX.snapTo(startX)
            // The loop ends only when the effect is cancelled.
            while (true) {
                translateX.animateTo(endX, tween(durationMillis = durationMillis, easing = LinearEasing))
                translateX.snapTo(startX)
            }
        }

        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp),
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .wrapContentWidth(align = Alignment.Start, unbounded = true)
                .onSizeChanged { textWidthPx = it.width }
                .offset { IntOffset(if (textWidthPx != 0) translateX.value.roundToInt() else boxWidthPx, 0) },
        )
    }
}
