package com.example.myapplication1.data.license

/** One provisioned Host, exactly as the distributor's token lists it. */
data class LicensedHost(
    val name: String,
    val url: String,
    /** The server's host ID; null when the token gives none. */
    val id: Long? = null,
)
