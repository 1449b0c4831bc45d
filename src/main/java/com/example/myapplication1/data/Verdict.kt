package com.example.myapplication1.data

/** Outcome of a PIN entry attempt. */
sealed interface Verdict {
    /**
     * Sealed, so a when over Verdict is exhaustive only when it covers all five cases.
     */
    data object Ok : Verdict
    data object NoPin : Verdict
    data class Wrong(val remaining: Int) : Verdict
    data class LockedOut(val untilMs: Long) : Verdict
    data object Malformed : Verdict
}
