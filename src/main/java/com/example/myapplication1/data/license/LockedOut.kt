package com.example.myapplication1.data.license

/** Reasons the app is locked out of its licence. */
enum class LockedOut { Expired, Suspended, Unknown, Unreachable }
