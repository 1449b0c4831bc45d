/*
 * Holds two composable preview lambdas that render TitleDetailScreen in its Ready state, each
 * built from sampleDetail() and paired with a MediaItem entry.
 */
package com.example.myapplication1.ui.detail

import androidx.compose.runtime.Composable
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind

/**
 * Shows sampleDetail() unchanged, with an entry whose kind is set to MediaKind.Series.
 */
private val readyTitlePreview: @Composable () -> Unit =
    {
        TitleDetailScreen(
            state = TitleUiState.Ready(sampleDetail()),
            entry =
                MediaItem(
                    id = "series-1",
                    title = "Silent Harbour",
                    subtitle = "2026 • Drama",
                    kind = MediaKind.Series,
                ),
        )
    }

/**
 * Copies sampleDetail() with a new id, title and a 102-minute runtime, and empties plot and
 * seasons; the entry omits kind, so MediaItem's default applies.
 */
private val vodTitlePreview: @Composable () -> Unit =
    {
        val detail = sampleDetail().copy(
            id = "vod-1",
            title = "Slanted (2026)",
            runtimeMinutes = 102,
            plot = "",
            seasons = emptyList(),
        )
        TitleDetailScreen(
            state = TitleUiState.Ready(detail),
            entry = MediaItem(id = "vod-1", title = "Slanted", subtitle = "2026 • Comedy"),
        )
    }
