/*
 * DisposableEffect cleanup that calls StreamCache.stopWarming when the effect is disposed.
 */
package com.example.myapplication1.ui.detail

import androidx.compose.runtime.DisposableEffectResult
import com.example.myapplication1.data.StreamCache

class StopWarmingOnDispose : DisposableEffectResult {
    override fun dispose() {
        StreamCache.stopWarming()
    }
}
