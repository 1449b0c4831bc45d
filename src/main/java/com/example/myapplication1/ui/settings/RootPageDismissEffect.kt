/*
 * Serves as an effect's teardown, so the gate keeps no dismiss callback after the effect leaves
 * composition.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.runtime.DisposableEffectResult

/** Clears [DialogGate.onDismiss] when disposed. */
internal class RootPageDismissEffect(
    private val gate: DialogGate,
) : DisposableEffectResult {
    override fun dispose() { gate.onDismiss = null }
}
