package com.example.myapplication1.ui.catalog

import androidx.compose.runtime.DisposableEffectResult

/** Resets the immersive state to false on dispose. */
private class ImmersiveResetDisposable(
    private val onImmersiveChange: (Boolean) -> kotlin.Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Leaving always reports non-immersive, whatever state was last reported.
        onImmersiveChange(false)
    }
}
