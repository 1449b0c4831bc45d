package com.example.myapplication1.ui.downloads

import androidx.compose.runtime.Composable
import com.example.myapplication1.data.DownloadEntry
import com.example.myapplication1.data.DownloadState

// Compose compiler singleton for a DownloadsContent sample lambda.
object ComposableSingletonsDownloadsScreenKt {

    // Composable lambdas that capture nothing are kept in singletons so they
    // aren't recreated on every recomposition.
    internal val `lambda-1785418658`: @Composable () -> Unit =
        {
            val preview = listOf(
                DownloadEntry(
                    id = "vod-1",
                    title = "The Girl in the River",
                    subtitle = "2026  •  1h 32m  •  Thriller",
                    url = "http://panel/movie/1.mkv",
                    posterUrl = null,
                    sizeBytes = 1_400_000_000L,
                    totalBytes = 1_400_000_000L,
                    state = DownloadState.Downloaded,
                    path = "/files/vod-1.mkv",
                ),
                DownloadEntry(
                    id = "s1-e2",
                    title = "The Tide Turns",
                    subtitle = "S01E02 • Low Water",
                    url = "http://panel/series/2.mkv",
                    posterUrl = null,
                    sizeBytes = 320_000_000L,
                    totalBytes = 900_000_000L,
                    state = DownloadState.Downloading(0.36f),
                    path = "/files/s1-e2.mkv",
                ),
            )
            DownloadsContent(
                preview,
                12_000_000_000L,
            )
        }
}
