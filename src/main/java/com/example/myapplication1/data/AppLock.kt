package com.example.myapplication1.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the "locked / unlocked" state for the whole app.
 *
 * While [ownScreenInFront] is set, [arm] does nothing.
 */
object AppLock {
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    /** `true` while the app's own screen is in front of the user. */
    @Volatile
    var ownScreenInFront: Boolean = false

    /**
     * Locks the app, but only if App lock is on and a PIN is set, and the app's own
     * screen is not in front of the user.
     */
    fun arm() {
        // Skipped while the app's own screen is in front, so it never locks under the user.
        if (ownScreenInFront) return
        val state = ParentalControls.state.value
        // Both App lock and a PIN are needed; otherwise the state is left as is, never cleared
        // here.
        if (state.appLock && state.hasPin) _locked.value = true
    }

    /** Clears the lock. */
    fun release() {
        _locked.value = false
    }
}
