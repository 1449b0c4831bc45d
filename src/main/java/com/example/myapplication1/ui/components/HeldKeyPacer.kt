package com.example.myapplication1.ui.components

/**
 * Pace register for **held** D-pad keys, used by [paceHeldDpad].
 *
 * - A **discrete press** (repeat-count 0) is always admitted and latches a fresh
 *   baseline for any following hold.
 * - **Held repeats** (repeat-count > 0) are admitted only if they are at least
 *   [intervalMillis] after the last admitted event.
 */
class HeldKeyPacer(private val intervalMillis: Long = HeldDpadIntervalMillis) {
    private var lastPassed = 0L

    fun admit(repeatCount: Int, eventTimeMillis: Long): Boolean {
        // Example with the 120 ms default: last admitted at 1000, a repeat at 1100 is refused (gap
        // 100), one at 1120 is admitted. Repeat-count 0 skips the gap check.
        if (repeatCount == 0 || eventTimeMillis - lastPassed >= intervalMillis) {
            lastPassed = eventTimeMillis
            return true
        }
        return false
    }
}
