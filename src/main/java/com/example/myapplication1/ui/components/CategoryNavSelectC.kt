/*
 * Opens a category by id: under keyboard input, steppingIn is set to true before onSelect runs;
 * under any other input mode steppingIn keeps its current value.
 */
package com.example.myapplication1.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

private fun openCategory(
    onSelect: (String) -> Unit,
    inputModes: InputModeManager,
    steppingIn: MutableState<Boolean>,
    id: String,
) {
    if (inputModes.inputMode == InputMode.Keyboard) {
        // Written before onSelect, so onSelect already sees true.
        steppingIn.value = true
    }
    onSelect(id)
}

internal class CategoryNavSelectC(
    private val onSelect: (String) -> Unit,
    private val inputModes: InputModeManager,
    private val steppingIn: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        openCategory(onSelect, inputModes, steppingIn, id)
    }
}
