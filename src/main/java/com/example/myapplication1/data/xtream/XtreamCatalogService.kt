/*
 * Turns an Xtream Codes panel's listings into app catalogs for live TV, movies and series, and
 * answers search, detail and now/next guide requests from them. catalog() loads each section at
 * most once behind a per-section mutex. Each loader fetches categories and titles concurrently,
 * buckets titles with categoriesOf, builds rails capped at ROW_LIMIT, and records a flat search
 * index. The live loader also keeps the per-channel EPG keys that nowNext falls back on. search
 * reads that index, loading any missing section through catalog first. Series and movie details
 * are fetched per title and memoized in their own maps, and EPG results are reused for five
 * minutes.
 */
package com.example.myapplication1.data.xtream

import android.os.SystemClock
import android.util.Log
import com.example.myapplication1.R
import com.example.myapplication1.data.Catalog
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogRow
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.CatalogService
import com.example.myapplication1.data.EpgEntry
import com.example.myapplication1.data.Episode
import com.example.myapplication1.data.HeroItem
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.OutputFormat
import com.example.myapplication1.data.SearchHit
import com.example.myapplication1.data.Season
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.TitleDetail
import com.example.myapplication1.data.tmdb.getOrFallback
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A [CatalogService] backed by an Xtream Codes panel.
 *
 * Each section is built from the panel's category and title listings,
 * bucketed into the provider's categories, with a stream URL made for every
 * title up front.
 *
 * Series and movie details need an extra call to the panel, so they're
 * fetched once per title and kept until [refresh] is called.
 */
class XtreamCatalogService(
    internal val api: XtreamApi,
    private val outputFormat: OutputFormat = OutputFormat.Hls,
) : CatalogService {

    // ── Persistent caches (only cleared by refresh()) ────────────────────
    private val cache = ConcurrentHashMap<CatalogSection, Catalog>()
    /**
     * Keyed by series id and only written under seriesLock, so concurrent first requests for one
     * series end up sharing a single stored detail.
     */
    private val seriesCache = ConcurrentHashMap<Int, TitleDetail>()
    /**
     * Keyed by the numeric stream id parsed from the item id, so "vod-123" is stored under 123.
     */
    private val movieCache = ConcurrentHashMap<Int, TitleDetail>()
    /**
     * One mutex per section: loading Movies never waits on LiveTv, but two callers asking for the
     * same section share one load.
     */
    private val sectionLocks = CatalogSection.entries.associateWith { Mutex() }
    private val seriesLock = Mutex()

    /**
     * Flat item list per section that search filters. It is written as a side effect of loading,
     * so a section has an entry only after it has loaded since the last refresh.
     */
    private val index = ConcurrentHashMap<CatalogSection, List<MediaItem>>()
    /**
     * Stream id to (EPG channel id, channel name), written by loadLive. A blank channel id is
     * stored as null.
     */
    private val epgKeys = ConcurrentHashMap<Int, Pair<String?, String?>>()
    /**
     * Built on first use, which happens only when a short EPG comes back empty or fails.
     */
    private val guide by lazy { XtreamGuide(api.credentials) }
    private val epgCache = ConcurrentHashMap<Int, CachedEpg>()

    /**
     * fetchedAt is wall-clock milliseconds, compared against EPG_CACHE_MS in nowNext.
     */
    private class CachedEpg(val entries: List<EpgEntry>, val fetchedAt: Long)

    private companion object {
        // Caps both the items per rail and the size of the Recently Added shelf.
        const val ROW_LIMIT = 60
        /** Fewest recently added movies that still make a "Recently Added" shelf. */
        const val MIN_ROW_SIZE = 4
        // Title of the catch-all category for titles whose category the panel doesn't list.
        const val OTHER = "Other"
        const val FEATURED_COUNT = 5
        const val TAGLINE_LENGTH = 110
        // Search returns at most 40 hits per section, so at most 120 across all three sections.
        const val SEARCH_LIMIT_PER_SECTION = 40
        const val MIN_QUERY_LENGTH = 2
        // 5 × 60 × 1000 = 300,000 ms.
        const val EPG_CACHE_MS = 5 * 60 * 1000L
    }

    // Badge words from the app's own strings — set on each [load].
    @Volatile private var words = Words()

    private class Words(
        // Empty until the first [load] fills them in.
        val movie: String = "",
        val series: String = "",
    )

    /**
     * Double-checked caching: a lock-free read first, then a second read inside the lock, because
     * another caller may have finished the load while this one waited. If load throws, nothing is
     * cached and the next call retries.
     */
    override suspend fun catalog(section: CatalogSection, subscriberId: String): Catalog {
        cache[section]?.let { return it }
        val lock = sectionLocks.getValue(section)
        return lock.withLock {
            cache[section]?.let { return@withLock it }
            val start = SystemClock.elapsedRealtime()
            val result = load(section)
            cache[section] = result
            // Counts items across all categories, so a movie that is also on the Recently Added
            // shelf is counted twice.
            val titles = result.categories.sumOf { it.items.size }
            val elapsed = SystemClock.elapsedRealtime() - start
            Log.i("MoodLoad", "${section.name}: $titles titles ready in ${elapsed}ms")
            result
        }
    }

    /** Drops the cached catalogs, details and search index. */
    fun refresh() {
        cache.clear(); seriesCache.clear(); movieCache.clear(); index.clear()
    }

    override suspend fun nowNext(streamId: Int): List<EpgEntry> {
        // An entry fetched 299,000 ms ago is reused; at 300,000 ms or older the panel is asked
        // again.
        epgCache[streamId]?.takeIf {
            System.currentTimeMillis() - it.fetchedAt < EPG_CACHE_MS
        }?.let { return it.entries }

        // A failing short EPG call becomes an empty list, which then triggers the guide fallback
        // below.
        val shortEpg = runCatching {
            api.shortEpg(streamId).map {
                EpgEntry(it.title, it.description, it.startMs, it.endMs)
            }
        }.getOrFallback { emptyList() }
        // The programme guide is only asked when the short EPG is empty or failed. An empty result
        // is still cached, so the panel isn't asked again for five minutes; a cancelled caller's
        // is not.
        val result = shortEpg.ifEmpty {
            // Without an epgKeys entry for this channel, which exists only once live TV has
            // loaded, the guide is skipped and the result stays empty.
            epgKeys[streamId]?.let { (epgId, name) ->
                runCatching { guide.nowNext(epgId, name) }.getOrFallback { emptyList() }
            } ?: emptyList()
        }
        epgCache[streamId] = CachedEpg(result, System.currentTimeMillis())
        return result
    }

    // ── Loading ──────────────────────────────────────────────────────────

    private suspend fun load(section: CatalogSection): Catalog {
        // Refreshed before any item is built, so the subtitles and hero text made during this load
        // use the current strings.
        words = Words(
            movie = SettingsStore.text(R.string.badge_movie),
            series = SettingsStore.text(R.string.badge_series),
        )
        return when (section) {
            CatalogSection.LiveTv -> loadLive()
            CatalogSection.Movies -> loadMovies()
            CatalogSection.Series -> loadSeries()
        }
    }

    private suspend fun loadLive(): Catalog = coroutineScope {
        // Categories and channels are two separate calls to the panel; send
        // them together so the screen appears after one round trip, not two.
        val cats = async { api.liveCategories() }
        val streams = async { api.liveStreams() }
        val all = streams.await()
        // Every channel lands in some category, either its panel category or Other, so the index
        // built from categories covers all channels.
        val categories = categoriesOf(cats.await(), all, { it.categoryId }, "live") { stream, name ->
            stream.asMediaItem(group = name)
        }

        index[CatalogSection.LiveTv] = categories.flatMap { it.items }
        // Kept for nowNext, which falls back to the programme guide by
        // channel id and name when the short EPG comes back empty.
        all.forEach { epgKeys[it.streamId] = (it.epgChannelId?.takeIf(String::isNotBlank)) to it.name }
        Catalog(emptyList(), railsOf(categories), categories)
    }

    private suspend fun loadMovies(): Catalog = coroutineScope {
        val cats = async { api.vodCategories() }
        val streams = async { api.vodStreams() }
        val all = streams.await()
        val categories = withNewReleasesFirst(
            categoriesOf(cats.await(), all, { it.categoryId }, "vod") { stream, name ->
                stream.asMediaItem(group = name)
            },
            all,
        )

        // The shelf holds copies of movies that already sit in their own categories. Leaving it
        // out keeps each movie once in the index.
        index[CatalogSection.Movies] = categories.filter { it.id != VOD_NEW_ID }.flatMap { it.items }
        // Maps item id to category title. The shelf comes first in the list, and toMap keeps the
        // last value for a repeated key, so a movie's real category title wins over "Recently
        // Added".
        val groupOf = categories.flatMap { c -> c.items.map { it.id to c.title } }.toMap()
        // Nulls sort lowest, so in descending order movies without an added date come last and
        // only fill the five hero slots if fewer than five are dated.
        val featured = all
            .sortedByDescending { it.addedSeconds }
            .take(FEATURED_COUNT)
            .map { stream ->
                HeroItem(
                    id = "vod-${stream.streamId}",
                    badge = SettingsStore.text(R.string.badge_new_movie),
                    title = stream.name,
                    tagline = "",
                    subtitle = words.movie,
                    tags = listOf(stream.containerExtension.uppercase()),
                    section = CatalogSection.Movies,
                    streamUrl = api.credentials.movieUrl(stream.streamId, stream.containerExtension),
                    backdropUrl = stream.icon,
                    kind = MediaKind.Movie,
                    tmdbId = stream.tmdbId,
                    group = groupOf["vod-${stream.streamId}"],
                )
            }
        // Heroes, rails capped at ROW_LIMIT, then the full category lists.
        Catalog(featured, railsOf(categories), categories)
    }

    private suspend fun loadSeries(): Catalog = coroutineScope {
        val cats = async { api.seriesCategories() }
        val listing = async { api.series() }
        val all = listing.await()
        val categories = categoriesOf(cats.await(), all, { it.categoryId }, "series") { show, name ->
            show.asMediaItem(group = name)
        }

        index[CatalogSection.Series] = categories.flatMap { it.items }
        val groupOf = categories.flatMap { c -> c.items.map { it.id to c.title } }.toMap()
        // Series heroes are the five most recently modified shows.
        val featured = all
            .sortedByDescending { it.lastModifiedSeconds }
            .take(FEATURED_COUNT)
            .map { show ->
                val plot = show.plot?.take(TAGLINE_LENGTH).orEmpty()
                // Takes the first four characters, e.g. "2019-05-01" becomes "2019".
                val year = show.releaseDate?.take(4)
                HeroItem(
                    id = "series-${show.seriesId}",
                    badge = SettingsStore.text(R.string.badge_series),
                    title = show.name,
                    tagline = plot,
                    subtitle = listOfNotNull(year, show.genre).joinToString(" • ")
                        .ifBlank { SettingsStore.text(R.string.badge_series) },
                    tags = listOfNotNull(year, show.genre),
                    section = CatalogSection.Series,
                    backdropUrl = show.cover,
                    kind = MediaKind.Series,
                    seriesId = show.seriesId,
                    tmdbId = show.tmdbId,
                    group = groupOf["series-${show.seriesId}"],
                )
            }
        Catalog(featured, railsOf(categories), categories)
    }

    /**
     * Puts a "Recently Added" shelf of the newest movies in front of
     * [categories], unless too few movies carry an added date.
     */
    private fun withNewReleasesFirst(
        categories: List<CatalogCategory>,
        movies: List<XtreamVodStream>,
    ): List<CatalogCategory> {
        // Drops movies with a null, zero or negative added time, then keeps the 60 newest.
        val recent = movies
            .filter { (it.addedSeconds ?: 0L) > 0L }
            .sortedByDescending { it.addedSeconds }
            .take(ROW_LIMIT)
        // With only three dated movies, no shelf is added and the categories are returned
        // unchanged.
        if (recent.size < MIN_ROW_SIZE) return categories

        val groupOf = categories.flatMap { c -> c.items.map { it.id to c.title } }.toMap()
        val shelf = CatalogCategory(
            VOD_NEW_ID,
            "Recently Added",
            recent.map { stream -> stream.asMediaItem().let { it.copy(group = groupOf[it.id]) } },
        )
        return listOf(shelf) + categories
    }

    /**
     * Groups [items] under the panel's own [categories], preserving the panel's
     * ordering. Anything unclassified falls into [OTHER] at the end so nothing
     * is silently dropped.
     */
    private fun <T> categoriesOf(
        categories: List<XtreamCategory>,
        items: List<T>,
        categoryOf: (T) -> String?,
        idPrefix: String,
        toItem: (T, String) -> MediaItem,
    ): List<CatalogCategory> {
        // groupBy keeps first-appearance order within each bucket and allows a null key for titles
        // with no category.
        val itemsByCat = items.groupBy(categoryOf)
        val result = mutableListOf<CatalogCategory>()

        for (category in categories) {
            val members = itemsByCat[category.id].orEmpty()
            // Categories the panel lists but that have no titles are left out entirely.
            if (members.isEmpty()) continue
            result += CatalogCategory(
                id = "$idPrefix-${category.id}",
                title = category.name,
                items = members.map { toItem(it, category.name) },
            )
        }

        // Any key not among the panel's category ids, null included, counts as unclassified. With
        // panel categories A and B and titles keyed A, C and null, the result is A followed by
        // Other holding the C and null titles.
        val knownIds = categories.mapTo(mutableSetOf()) { it.id }
        val unclassified = itemsByCat
            .filterKeys { it !in knownIds }
            .values
            .flatten()
        if (unclassified.isNotEmpty()) {
            result += CatalogCategory(
                id = "$idPrefix-other",
                title = OTHER,
                items = unclassified.map { toItem(it, OTHER) },
            )
        }
        return result
    }

    /**
     * Rails mirror the categories one to one but keep only the first 60 items, while the
     * categories keep every item.
     */
    private fun railsOf(categories: List<CatalogCategory>): List<CatalogRow> =
        categories.map { CatalogRow(id = it.id, title = it.title, items = it.items.take(ROW_LIMIT)) }

    // ── Details ──────────────────────────────────────────────────────────

    @Throws(XtreamException::class)
    override suspend fun seriesInfo(seriesId: Int): TitleDetail {
        // Concurrent first callers both reach the panel. The getOrPut under the lock makes every
        // caller return whichever detail was stored first. Panel errors propagate and nothing is
        // cached.
        seriesCache[seriesId]?.let { return it }
        val info = api.seriesInfo(seriesId)

        val detail = TitleDetail(
            id = "series-$seriesId",
            title = info.info.name ?: "Series $seriesId",
            year = info.info.releaseDate?.take(4),
            rating = info.info.rating?.takeIf(String::isNotBlank),
            runtimeMinutes = info.info.durationSeconds?.takeIf { it > 0 }?.div(60),
            genres = info.info.genre,
            cast = info.info.cast,
            director = info.info.director,
            plot = info.info.plot,
            posterUrl = info.info.cover,
            backdropUrl = info.info.backdrop ?: info.info.cover,
            trailerUrl = youTubeUrl(info.info.youtubeTrailer),
            seasons = info.episodes
                .groupBy { it.season }
                .toSortedMap()
                .map { (number, eps) ->
                    Season(
                        number = number,
                        episodes = eps.sortedBy { it.number }
                            .map {
                                // Episodes without their own image use the series backdrop, or the
                                // cover when there is no backdrop.
                                it.asEpisode(
                                    fallbackImage = info.info.backdrop ?: info.info.cover,
                                )
                            },
                    )
                },
        )
        return seriesLock.withLock {
            seriesCache.getOrPut(seriesId) { detail }
        }
    }

    override suspend fun movieDetail(item: MediaItem): TitleDetail {
        // Takes the text after the last '-', so "vod-123" gives 123. An id that doesn't parse goes
        // to the interface's default movieDetail.
        val streamId = item.id.substringAfterLast('-').toIntOrNull()
            ?: return super.movieDetail(item)
        movieCache[streamId]?.let { return it }
        // A failed panel call also goes to the default and is not cached, so opening the title
        // again retries.
        val info = runCatching { api.vodInfo(streamId) }.getOrNull()
            ?: return super.movieDetail(item)
        return TitleDetail(
            id = item.id,
            title = info.name?.takeIf(String::isNotBlank) ?: item.title,
            year = info.releaseDate?.take(4),
            rating = info.rating?.takeIf(String::isNotBlank),
            runtimeMinutes = info.durationSeconds?.takeIf { it > 0 }?.div(60),
            genres = info.genre,
            cast = info.cast,
            director = info.director,
            plot = info.plot,
            posterUrl = info.cover ?: item.posterUrl,
            backdropUrl = info.backdrop ?: info.cover ?: item.posterUrl,
            trailerUrl = youTubeUrl(info.youtubeTrailer),
            streamUrl = item.streamUrl,
        ).also {
            // Written without a lock, so if two callers fetch the same movie, the later write
            // replaces the earlier one.
            movieCache[streamId] = it
        }
    }

    // ── Search ───────────────────────────────────────────────────────────

    /**
     * Searches the chosen sections, loading any that haven't been loaded yet.
     * Matching itself is in-memory title filtering; a section that fails to
     * load contributes no hits.
     */
    override suspend fun search(
        query: String,
        subscriberId: String,
        sections: Set<CatalogSection>,
    ): List<SearchHit> {
        // The query is trimmed first, so "  a " has length 1 and returns no hits.
        val q = query.trim()
        if (q.length < MIN_QUERY_LENGTH) return emptyList()
        return buildList {
            // Sections are visited in enum order rather than set order, so hits stay grouped by
            // section in a fixed order. A section is loaded only when it has no index yet.
            CatalogSection.entries.filter { it in sections }.forEach { section ->
                if (index[section] == null &&
                    runCatching { catalog(section, subscriberId) }.isFailure
                ) return@forEach
                // Case-insensitive substring match on titles, deduplicated by id and capped at 40
                // per section.
                val items = index[section].orEmpty()
                    .filter { it.title.contains(q, ignoreCase = true) }
                    .distinctBy { it.id }
                    .take(SEARCH_LIMIT_PER_SECTION)
                addAll(items.map { SearchHit(it, section) })
            }
        }
    }

    // ── Mapping ──────────────────────────────────────────────────────────

    private fun XtreamEpisode.asEpisode(
        fallbackImage: String? = null,
    ): Episode =
        Episode(
            id = id,
            season = season,
            number = number,
            title = title,
            streamUrl = api.credentials.episodeUrl(id, containerExtension),
            plot = plot,
            posterUrl = image ?: fallbackImage,
            durationSeconds = durationSeconds,
        )

    /**
     * The live URL uses the configured output format's extension. A channel number of zero or
     * below becomes null.
     */
    private fun XtreamLiveStream.asMediaItem(group: String? = null) = MediaItem(
        id = "live-$streamId",
        title = name,
        subtitle = "Live",
        streamUrl = api.credentials.liveUrl(streamId, outputFormat.extension),
        posterUrl = icon,
        kind = MediaKind.Live,
        channelNumber = number.takeIf { it > 0 },
        group = group,
    )

    private fun XtreamVodStream.asMediaItem(group: String? = null): MediaItem {
        // A rating that isn't a number after trimming becomes null instead of failing the whole
        // listing.
        val stars = rating?.trim()?.toDoubleOrNull()
        val resolvedYear = yearIn(releaseDate, name)
        return MediaItem(
            id = "vod-$streamId",
            title = name,
            subtitle = words.movie,
            streamUrl = api.credentials.movieUrl(streamId, containerExtension),
            posterUrl = icon,
            kind = MediaKind.Movie,
            rating = stars,
            year = resolvedYear,
            addedSeconds = addedSeconds,
            group = group,
            tmdbId = tmdbId,
        )
    }

    private fun XtreamSeries.asMediaItem(group: String? = null): MediaItem {
        val stars = rating?.trim()?.toDoubleOrNull()
        val resolvedYear = yearIn(releaseDate, name)
        // Same subtitle rule as the series heroes: "year • genre", or the series badge word when
        // both are missing.
        val detail = listOfNotNull(releaseDate?.take(4), genre)
            .joinToString(" • ")
            .ifBlank { words.series }
        return MediaItem(
            id = "series-$seriesId",
            title = name,
            subtitle = detail,
            streamUrl = null,
            posterUrl = cover,
            kind = MediaKind.Series,
            seriesId = seriesId,
            rating = stars,
            year = resolvedYear,
            addedSeconds = lastModifiedSeconds,
            group = group,
            tmdbId = tmdbId,
            genre = genre,
        )
    }
}

/**
 * Id of the Recently Added shelf, which loadMovies filters out of the search index.
 */
private const val VOD_NEW_ID = "vod-new"

private val VIDEO_ID = Regex("")

/** Full URLs pass through; a bare video id becomes a YouTube watch URL; null otherwise. */
fun youTubeUrl(raw: String?): String? {
    // A null or all-whitespace value returns null.
    val value = raw?.trim().orEmpty()
    if (value.isBlank()) return null
    if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) return value
    return if (VIDEO_ID.matches(value)) "https://www.youtube.com/watch?v=$value" else null
}
