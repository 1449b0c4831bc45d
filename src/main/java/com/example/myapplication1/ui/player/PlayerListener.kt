/*
 * Turns ExoPlayer callbacks into host updates. Playback state changes drive the buffering
 * callback, the optional health monitor and the end action. Video-size and track changes re-read
 * the stream format using the frame rate measured so far. Errors are counted by the monitor before
 * being passed on as fatal.
 */
package com.example.myapplication1.ui.player

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

// The ExoPlayer surface's callbacks. Every piece of player state it drives
// (the measured frame rate, the format and control callbacks) is handed in
// from the host.
internal class PlayerListener(
    private val health: PlaybackHealthMonitor?,
    private val openedAt: Long,
    private val ended: State<() -> Unit>,
    private val player: ExoPlayer,
    private val timed: MutableState<Boolean>,
    private val measuredFps: MutableDoubleState,
    private val onFormat: (StreamFormat) -> Unit,
    private val onControls: (PlaybackControls) -> Unit,
    private val onBuffering: (Boolean) -> Unit,
    private val onFatalError: (PlaybackException) -> Unit,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        val buffering = state == Player.STATE_BUFFERING
        onBuffering(buffering)
        // Health calls use a null-safe call, so without a monitor only the host callbacks fire.
        if (state == Player.STATE_READY) health?.started()
        // timed is a one-shot latch: only the first READY logs the time since openedAt. For
        // example, opened at 1000 and ready at 1850 logs 850ms, and any later READY skips it.
        if (state == Player.STATE_READY && !timed.value) {
            timed.value = true
            Log.i("MoodPlay", "picture in ${SystemClock.elapsedRealtime() - openedAt}ms")
        }
        if (buffering) health?.rebuffered()
        // ended is read through State at call time, so the host's latest end action runs rather
        // than the one seen at construction.
        if (state == Player.STATE_ENDED) ended.value.invoke()
    }

    override fun onVideoSizeChanged(size: VideoSize) =
        onFormat(player.readFormat(measuredFps.doubleValue))

    override fun onTracksChanged(tracks: Tracks) {
        onFormat(player.readFormat(measuredFps.doubleValue))
        // A track change refreshes both the format and the available controls, while a size change
        // refreshes only the format.
        onControls(player.controlsFor(tracks))
    }

    override fun onPlayerError(error: PlaybackException) {
        health?.reconnected()
        onFatalError(error)
    }
}
