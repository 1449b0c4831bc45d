/*
 * Handles focus landing on a category: stores its id in hovered, sets steppingIn to false, then
 * calls onFocusEnter.
 */
package com.example.myapplication1.ui.components

import androidx.compose.runtime.MutableState

private fun setHovered(hovered: MutableState<String>, id: String) { hovered.value = id }

internal class CategoryNavFocusA(
    private val onFocusEnter: () -> Unit,
    private val hovered: MutableState<String>,
    private val steppingIn: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        setHovered(hovered, id)
        steppingIn.value = false
        // Runs last, after both states have been written.
        onFocusEnter()
    }
}
