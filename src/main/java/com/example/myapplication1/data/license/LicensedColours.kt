/*
 * Holds optional colour strings from the token's colors object, with blank values already turned
 * into null.
 */
package com.example.myapplication1.data.license

data class LicensedColours(
    val primary: String?,
    val secondary: String?,
    val focus: String?,
)
