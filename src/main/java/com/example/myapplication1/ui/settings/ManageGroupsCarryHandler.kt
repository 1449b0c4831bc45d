/*
 * A no-argument callback that clears carried when held is true, and otherwise sets carried to
 * bareId.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.runtime.MutableState

internal class ManageGroupsCarryHandler(
    private val held: Boolean,
    private val bareId: String,
    private val carried: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        carried.value = if (held) null else bareId
    }
}
