package com.example.myapplication1.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope

/**
 * Paints the shell wash with the given ink at the size currently held in [sizeState].
 */
internal class ShellWashPaint(
    private val ink: Long,
    private val density: Density,
    private val sizeState: MutableState<IntSize>,
) {
    /**
     * Reads sizeState on every call, so each painting uses the latest size rather than the size at
     * construction.
     */
    suspend operator fun CoroutineScope.invoke(): ImageBitmap =
        paintShellWash(sizeState.value, ink, density)
}
