/*
 * Resets the host's buffering flag before tearing anything down, so the indicator does not stay
 * set after the surface is gone.
 */
package com.example.myapplication1.ui.player

import androidx.compose.runtime.DisposableEffectResult

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

// Stops and releases the VLC player, then its LibVLC instance.
internal class VlcSurfaceDisposable(
    private val player: MediaPlayer,
    private val libVlc: LibVLC,
    private val onBuffering: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onBuffering(false)
        // Cleared before stop, so no further player events reach the host during teardown.
        player.setEventListener(null)
        player.stop()
        player.detachViews()
        player.release()
        libVlc.release()
    }
}
