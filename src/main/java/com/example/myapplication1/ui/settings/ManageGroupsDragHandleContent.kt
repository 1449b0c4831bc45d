/*
 * A composable lambda object that renders DragHandle with the held flag it was given.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.runtime.Composable

internal class ManageGroupsDragHandleContent(private val held: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DragHandle(held)
    }
}
