package com.example.myapplication1.ui.detail

import com.example.myapplication1.data.Episode
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.Season
import com.example.myapplication1.data.TitleDetail

/** Sample series for the detail previews: two seasons of four episodes, nothing to load. */
internal object PreviewData {
    val series = MediaItem(
        id = "series-1",
        title = "Silent Harbour",
        subtitle = "2026 • Drama",
        kind = MediaKind.Series,
    )

    val seasons = (1..2).map { s ->
        Season(
            number = s,
            episodes = (1..4).map { e ->
                Episode(id = "series-1-s$s-e$e", season = s, number = e, title = "Episode $e", streamUrl = "")
            },
        )
    }
}

/** The detail of [PreviewData.series] with every fact filled in. */
internal fun sampleDetail() = TitleDetail(
    id = PreviewData.series.id,
    title = PreviewData.series.title,
    year = "2026",
    rating = "7.8",
    runtimeMinutes = 48,
    genres = "Drama",
    plot = "A harbour town keeps its secrets through a long winter.",
    seasons = PreviewData.seasons,
)
