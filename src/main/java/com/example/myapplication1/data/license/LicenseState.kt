package com.example.myapplication1.data.license

/** Where the licence check stands: nothing is shown while Checking, the app only when Allowed. */
sealed interface LicenseState {
    data object Checking : LicenseState
    data class Blocked(val reason: LockedOut) : LicenseState
    data object Allowed : LicenseState
}
