package com.example.myapplication1.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds an action waiting for parental approval. [ask] parks it in [pending],
 * [release] runs it, [dismiss] drops it.
 */
object ParentalGate {

    private val _pending = MutableStateFlow<(() -> Unit)?>(null)
    val pending: StateFlow<(() -> Unit)?> = _pending.asStateFlow()

    /**
     * A second ask replaces the held action, and the earlier one never runs.
     */
    fun ask(action: () -> Unit) { _pending.value = action }

    /** Clears the held action first, then runs it. */
    fun release() {
        val action = _pending.value
        // Clearing first means a repeated release can't run the action twice, and an ask made
        // inside the action survives.
        _pending.value = null
        action?.invoke()
    }

    /** Drops the held action without running it. */
    fun dismiss() { _pending.value = null }
}
