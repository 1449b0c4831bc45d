/*
 * Returned from a disposable effect, so leaving composition drops the side-nav handoff's focus
 * entry.
 */
package com.example.myapplication1.ui.catalog

import androidx.compose.runtime.DisposableEffectResult

import com.example.myapplication1.ui.components.SideNavHandoff

/**
 * Clears [SideNavHandoff.focusEntry] on dispose.
 */
private class FocusEntryDisposable(
    private val handoff: SideNavHandoff?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null handoff makes dispose a no-op.
        if (handoff != null) handoff.focusEntry = null
    }
}
