package com.example.myapplication1.ui.settings

import androidx.compose.ui.graphics.Color
import com.example.myapplication1.R
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Where a refresh stands, drawn beside the line being pulled.
 */
enum class PlaylistUpdate(val label: Int) {
    Reading(R.string.updating),
    Done(R.string.updated),
    Failed(R.string.didnt_update);

    /** The colour the state is drawn in. */
    val colour: Color
        get() = when (this) {
            // Reading and Done share gold, so only Failed is drawn in a different colour.
            Reading, Done -> MoodColors.gold
            Failed -> MoodColors.notification
        }
}
