package com.example.myapplication1.ui.settings

import androidx.compose.runtime.DisposableEffectResult

/** Clears the gate's dismiss handler when the playlist page leaves composition. */
class PlaylistPageGateDisposer(
    private val gate: DialogGate,
) : DisposableEffectResult {
    /**
     * Nulling the handler stops the gate from calling back into a page that has left composition.
     */
    override fun dispose() { gate.onDismiss = null }
}
