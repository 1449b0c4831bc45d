/*
 * On dispose, clears the handoff's focus entry and back handler; a null handoff makes this do
 * nothing.
 */
package com.example.myapplication1.ui.downloads

import androidx.compose.runtime.DisposableEffectResult
import com.example.myapplication1.ui.components.SideNavHandoff

private class SideNavHandoffDisposable(
    private val handoff: SideNavHandoff?,
) : DisposableEffectResult {
    override fun dispose() {
        handoff?.focusEntry = null
        handoff?.onBack = null
    }
}
