package com.example.myapplication1.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import com.example.myapplication1.ui.components.SideNavHandoff

/** Clears the [SideNavHandoff]'s focus entry and back handler when disposed. */
internal class SettingsRouteHandoffEffect(
    private val handoff: SideNavHandoff?,
) : DisposableEffectResult {
    /**
     * With a null handoff, disposal does nothing; otherwise both fields are always cleared.
     */
    override fun dispose() {
        handoff?.focusEntry = null
        handoff?.onBack = null
    }
}
