/*
 * Shows a channel's slides one at a time in a padded 16:9 black frame, advancing on a timer. One
 * remembered integer index drives both the timer effect and the animated page: each index change
 * restarts the effect, which waits and then advances the index, so the timer chains itself. Pages
 * crossfade and each image is loaded with Coil's AsyncImage. A DisposableEffect holds the host
 * view's keep-screen-on flag while the composable stays in composition.
 */
package com.example.myapplication1.ui.channel

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.example.myapplication1.data.DistributorChannel
import com.example.myapplication1.ui.contentHorizontalPadding
import kotlinx.coroutines.delay

/**
 * The channel's full-screen slideshow: images in order; the screen stays on while it is shown.
 */
@Composable
fun ChannelSlideshow(
    channel: DistributorChannel.Channel,
    modifier: Modifier = Modifier,
) {
    val slides = channel.slides
    // A new slides list resets the position to the first slide, while recompositions with the same
    // list keep the current position.
    val index = remember(slides) { mutableIntStateOf(0) }
    // Moves to the next slide after channel.seconds seconds, round and round.
    LaunchedEffect(index.intValue, slides) {
        // With zero or one slide no timer starts, so the index stays at 0.
        if (slides.size <= 1) return@LaunchedEffect
        // Converting to Long before multiplying keeps large second counts from overflowing Int;
        // for example, 5 seconds becomes a 5000 ms wait.
        delay(channel.seconds.toLong() * 1000L)
        // Writing the index changes the effect's key, which cancels this coroutine and launches
        // the next wait; with 3 slides the index runs 0, 1, 2, 0.
        index.intValue = (index.intValue + 1) % slides.size
    }
    val view = LocalView.current
    // Keyed on the view, so a different host view gets the flag set and the old one has it
    // cleared.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = contentHorizontalPadding, vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A 16:9 frame.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keeps the shown page within the slide list's indices; an empty list shows page 0, blank.
            val pagerIndex = index.intValue.coerceIn(0, maxOf(slides.lastIndex, 0))
            // Crossfades, 600 ms in and 400 ms out, only when pagerIndex changes, so a single
            // slide never animates.
            AnimatedContent(
                targetState = pagerIndex,
                transitionSpec = {
                    fadeIn(tween(600)) togetherWith fadeOut(tween(400))
                },
                label = "channel",
            ) { page ->
                val slide = slides.getOrNull(page)
                // Crop fills the frame and trims the edges of images whose ratio is not 16:9.
                AsyncImage(
                    model = slide,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
