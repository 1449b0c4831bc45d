/*
 * Stores an index so the tap handler calls onPick with it.
 */
package com.example.myapplication1.ui.player

internal class EpisodePickAction(
    private val onPick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onPick(index)
}
