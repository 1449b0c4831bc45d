package com.example.myapplication1.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.myapplication1.data.ResumeStore

// Saves the resume point on exit. The URL and the position are read through
// state so the latest values are stored, not the ones from first composition.
internal class ResumeSaveDisposable(
    private val url: MutableState<String>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
) : DisposableEffectResult {
    override fun dispose() {
        // A zero or negative position writes nothing, so the store stays as it was. This means
        // opening and leaving at once does not overwrite a resume point.
        if (positionMs.longValue > 0L) {
            ResumeStore.save(
                url.value,
                positionMs.longValue,
                durationMs.longValue,
            )
        }
    }
}
