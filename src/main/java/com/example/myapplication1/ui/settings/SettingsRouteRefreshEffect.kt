package com.example.myapplication1.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import com.example.myapplication1.data.Catalogs

/** Drops the catalogs' last refresh outcome when disposed. */
internal class SettingsRouteRefreshEffect : DisposableEffectResult {
    /**
     * The next entry to this route starts without the previous refresh outcome.
     */
    override fun dispose() { Catalogs.forgetRefreshOutcome() }
}
