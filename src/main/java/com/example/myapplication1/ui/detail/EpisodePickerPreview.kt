/*
 * Supplies a composable preview lambda that renders EpisodePicker with generated seasons instead
 * of loaded data.
 */
package com.example.myapplication1.ui.detail

import androidx.compose.runtime.Composable
import com.example.myapplication1.data.Episode
import com.example.myapplication1.data.Season

/**
 * Three seasons of eight episodes give 24 episodes, with ids built as "s<season>-e<episode>"
 * (season 2, episode 5 is "s2-e5"); every episode shares the title that is also passed to
 * EpisodePicker.
 */
private val episodePickerPreview: @Composable () -> Unit =
    {
        val seasons = (1..3).map { s ->
            Season(
                number = s,
                episodes = (1..8).map { e ->
                    Episode(
                        id = "s$s-e$e",
                        season = s,
                        number = e,
                        title = "The Tide Turns",
                        streamUrl = "",
                    )
                },
            )
        }
        EpisodePicker(seasons, "The Tide Turns")
    }
