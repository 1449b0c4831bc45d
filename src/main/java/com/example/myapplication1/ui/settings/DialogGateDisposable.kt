/*
 * Returned from a DisposableEffect; on dispose it clears the gate's dismiss handler.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.runtime.DisposableEffectResult

class DialogGateDisposable(private val gate: DialogGate) : DisposableEffectResult {
    override fun dispose() {
        gate.onDismiss = null
    }
}
