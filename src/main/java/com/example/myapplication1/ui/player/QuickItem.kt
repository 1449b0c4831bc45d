package com.example.myapplication1.ui.player

import androidx.annotation.StringRes
import com.example.myapplication1.R

// The quick-access row's entries, each with its label.
enum class QuickItem(@StringRes val label: Int) {
    /**
     * Each label is a string resource id, not text.
     */
    Video(R.string.quick_video),
    Audio(R.string.quick_audio),
    Subtitles(R.string.quick_subtitles),
    Aspect(R.string.quick_aspect),
}
