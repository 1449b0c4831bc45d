package com.example.myapplication1.data

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

/**
 * A deterministic two-colour "poster", picked from a fixed palette by a seed string,
 * so the same seed always gets the same colours.
 */
data class Artwork(val top: Color, val bottom: Color) {
    companion object {
        private val palettes = listOf(
            Artwork(Color(0xFF2B3A55), Color(0xFF090C12)),
            Artwork(Color(0xFF6E2222), Color(0xFF120708)),
            Artwork(Color(0xFF20323F), Color(0xFF070B0E)),
            Artwork(Color(0xFF3A3346), Color(0xFF0B090F)),
            Artwork(Color(0xFF7A4413), Color(0xFF140B05)),
            Artwork(Color(0xFF1D3B34), Color(0xFF060C0A)),
            Artwork(Color(0xFF4A2B4F), Color(0xFF0D0710)),
            Artwork(Color(0xFF8A6410), Color(0xFF150F03)),
        )

        /**
         * abs(Int.MIN_VALUE) stays negative, so that hash maps to 0. For example, hashCode -13
         * gives 13 % 8 = palette 5.
         */
        fun of(seed: String): Artwork =
            palettes[(seed.hashCode().let { if (it == Int.MIN_VALUE) 0 else abs(it) }) % palettes.size]
    }
}
