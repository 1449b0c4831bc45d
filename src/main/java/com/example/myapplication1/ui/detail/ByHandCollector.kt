package com.example.myapplication1.ui.detail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears the by-hand flag when both values of the pair are zero.
 */
internal class ByHandCollector<T>(
    private val byHand: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    /**
     * Only a (0, 0) pair changes the flag; any other pair leaves it unchanged.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        val (prev, now) = value
        if (prev == 0 && now == 0) byHand.value = false
    }
}
