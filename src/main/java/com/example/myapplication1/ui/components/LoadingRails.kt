/*
 * Draws a full-screen placeholder for loading content: a wide hero block, then two rows, each with
 * a title bar and six poster-sized blocks. One infinite alpha animation is created in
 * LoadingRails, and its current value is passed to every SkeletonBox, so all blocks pulse
 * together.
 */
package com.example.myapplication1.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.theme.MoodColors
import kotlin.runCatching

/**
 * Full-screen loading skeleton with a pulsing shimmer. The skeleton boxes
 * themselves are plain, non-focusable elements; only the root is focusable,
 * and when [autoFocus] is set it requests focus for itself.
 */
@Composable
fun LoadingRails(modifier: Modifier = Modifier, autoFocus: Boolean = true) {
    // remember keeps one FocusRequester across recompositions, so the effect below acts on the
    // same requester that is attached to the column.
    val focusRequester = remember { FocusRequester() }
    // Keyed on autoFocus, so the effect runs on entry and again only when the flag changes.
    // runCatching swallows any exception from requestFocus, so a failed request leaves the screen
    // unfocused instead of crashing.
    LaunchedEffect(autoFocus) {
        if (autoFocus) runCatching { focusRequester.requestFocus() }
    }
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Alpha moves from 0.35 to 0.75 over 900 ms and back over the next 900 ms, so one full pulse
    // takes 1800 ms.
    val alpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.75f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "shimmerAlpha"
    )
    // focusRequester comes before focusable so the requester targets this node. The padding comes
    // after fillMaxSize, so the column stays full size and its content starts 14 dp down.
    Column(
        modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable()
            .padding(top = 14.dp)
    ) {
        // Hero skeleton
        SkeletonBox(
            Modifier
                .padding(horizontal = contentHorizontalPadding)
                .fillMaxWidth()
                .height(252.dp),
            alpha
        )
        // Each pass draws a title bar and one poster row, giving 14 + 252 + 2 × (50 dp +
        // PosterCardHeight) of height.
        repeat(2) {
            Spacer(Modifier.height(20.dp))
            // Row title skeleton
            SkeletonBox(
                Modifier
                    .padding(horizontal = contentHorizontalPadding)
                    .width(150.dp)
                    .height(20.dp),
                alpha
            )
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.padding(horizontal = contentHorizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The row is 6 × PosterCardWidth + 5 × 12 dp wide, plus the horizontal padding.
                repeat(6) {
                    SkeletonBox(
                        Modifier
                            .width(PosterCardWidth)
                            .height(PosterCardHeight),
                        alpha
                    )
                }
            }
        }
    }
}

/**
 * The block has no content, so its size comes only from the modifier. The alpha modifier is
 * applied before the background, so the rounded fill is drawn at the pulsing opacity.
 */
@Composable
private fun SkeletonBox(modifier: Modifier, alpha: Float) {
    Box(
        modifier
            .alpha(alpha)
            .background(MoodColors.surfaceElevated, RoundedCornerShape(8.dp))
    )
}
