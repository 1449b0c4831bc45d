package com.example.myapplication1.data

import androidx.annotation.StringRes
import com.example.myapplication1.R

/** Channel logo setting, each option with a string resource label. */
enum class LogosPriority(@StringRes val label: Int) {
    /**
     * Each option carries its own label string resource.
     */
    Playlist(R.string.logos_playlist),
    Hidden(R.string.logos_hidden),
}
