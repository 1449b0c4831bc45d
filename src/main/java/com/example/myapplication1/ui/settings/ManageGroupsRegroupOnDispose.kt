package com.example.myapplication1.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.myapplication1.data.Catalogs

/** Regroups the catalogs when disposed, but only if [moved] is set. */
internal class ManageGroupsRegroupOnDispose(
    private val moved: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Regroups once, on dispose, rather than after each move; skipped when nothing moved.
        if (moved.value) Catalogs.regroup()
    }
}
