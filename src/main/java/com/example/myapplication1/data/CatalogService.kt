package com.example.myapplication1.data

import com.example.myapplication1.data.xtream.XtreamException

/**
 * The data boundary the screens sit in front of: give it a catalog section
 * and a subscriber and it hands back a [Catalog]. The viewmodels and screens
 * never see where the data came from.
 */
interface CatalogService {

    /**
     * Returns the catalog for [section], as [subscriberId]'s subscriber sees it.
     */
    suspend fun catalog(section: CatalogSection, subscriberId: String): Catalog

    /**
     * Full detail for one movie. By default only what the [MediaItem] itself
     * carries: id, title, poster and stream.
     */
    suspend fun movieDetail(item: MediaItem): TitleDetail = TitleDetail(
        id = item.id,
        title = item.title,
        posterUrl = item.posterUrl,
        streamUrl = item.streamUrl,
    )

    /** Seasons and episodes for a show. Empty by default. */
    @Throws(XtreamException::class)
    suspend fun seriesInfo(seriesId: Int): TitleDetail = TitleDetail.Empty

    /** What a channel is showing now and next. Empty by default. */
    suspend fun nowNext(streamId: Int): List<EpgEntry> = emptyList()

    /**
     * Find media matching [query], optionally restricted to a few [sections];
     * all sections by default.
     */
    suspend fun search(
        query: String,
        subscriberId: String,
        sections: Set<CatalogSection> = CatalogSection.entries.toSet(),
    ): List<SearchHit>
}
