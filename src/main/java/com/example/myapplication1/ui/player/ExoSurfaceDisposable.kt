/*
 * Runs as the cleanup step of a Compose disposable effect for an ExoPlayer surface. It first
 * resets the host's buffering flag, then unhooks the three callbacks it was given, and only after
 * that releases the player.
 */
package com.example.myapplication1.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener

// Detaches every listener and releases the player when the surface leaves
// composition.
internal class ExoSurfaceDisposable(
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val frameCounter: VideoFrameMetadataListener,
    private val analytics: AnalyticsListener,
    private val onBuffering: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Reset before teardown so that a buffering flag left true does not outlive the surface.
        onBuffering(false)
        player.clearVideoFrameMetadataListener(frameCounter)
        player.removeAnalyticsListener(analytics)
        player.removeListener(listener)
        // Released last, after every callback handed in has been detached from it.
        player.release()
    }
}
