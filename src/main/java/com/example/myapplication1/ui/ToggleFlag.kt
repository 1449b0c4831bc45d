package com.example.myapplication1.ui

/** Flips its argument. */
internal class ToggleFlag {
    /**
     * Never suspends despite the modifier; true returns false and false returns true.
     */
    suspend operator fun invoke(value: Boolean): Boolean = !value
}
