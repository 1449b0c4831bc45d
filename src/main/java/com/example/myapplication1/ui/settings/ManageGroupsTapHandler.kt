/*
 * A tap callback for a row. When held is true it only clears carried; otherwise it calls
 * toggleGroup with playlist, moved and bareId.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.runtime.MutableState

import com.example.myapplication1.data.Playlist

internal class ManageGroupsTapHandler(
    private val held: Boolean,
    private val bareId: String,
    private val carried: MutableState<String?>,
    private val playlist: Playlist,
    private val moved: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (held) carried.value = null else toggleGroup(playlist, moved, bareId)
    }
}
