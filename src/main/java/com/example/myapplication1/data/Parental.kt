package com.example.myapplication1.data

/**
 * The state of parental control, as one value.
 */
data class Parental(
    val enabled: Boolean = false,
    val appLock: Boolean = false,
    /** Whether a PIN has been set. */
    val hasPin: Boolean = false,
    val lockedCategories: Set<String> = emptySet(),
    val failedAttempts: Int = 0,
    val lockedOutUntilMs: Long = 0L,
    val lockoutRounds: Int = 0,
    val unlockedUntilMs: Long = 0L,
) {
    /**
     * Both checks are strict, so a state ends exactly at its timestamp. With the default 0,
     * neither state holds.
     */
    fun isUnlocked(now: Long = System.currentTimeMillis()) = now < unlockedUntilMs
    fun isLockedOut(now: Long = System.currentTimeMillis()) = now < lockedOutUntilMs
}
