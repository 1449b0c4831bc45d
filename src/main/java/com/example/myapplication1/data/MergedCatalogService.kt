package com.example.myapplication1.data

import com.example.myapplication1.data.xtream.XtreamException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * The CatalogService that aggregates several playlists into one.
 *
 * **Id namespacing.** Every MediaItem, HeroItem, row and category id handed out
 * by this layer is stamped `"<playlistId>@<bareId>"`, so ids from different
 * playlists never collide. The owning source is found again from that prefix.
 *
 * **Merged home.** One catalog() call fans out to every playlist that carries
 * the requested section, in parallel, and concatenates the answers: hero items,
 * rows and categories each carry their own playlist's namespace. A failing
 * source is skipped so one dead provider can't blank the whole result.
 *
 * **Lookups route by owner.** movieDetail routes by the id prefix. seriesInfo
 * and nowNext take bare ids and use an ownership registry built from our own
 * catalog results, falling back to the first source.
 *
 * A single matching source is read directly instead of being fanned out.
 */
class MergedCatalogService(
    private val sources: List<Source>,
) : CatalogService {

    /** A playlist paired with the service instance that reads it. */
    class Source(val playlist: Playlist, val service: CatalogService)

    // playlistId -> source, for owner routing.
    private val byPrefix = sources.associateBy { it.playlist.id }
    // bareSeriesId -> owning source (seen in catalog results) — seriesInfo is
    // called with raw ids.
    private val seriesOwners = java.util.concurrent.ConcurrentHashMap<Int, Source>()
    // bareStreamId -> owning source, registered via own() whenever a catalog
    // read or search namespaced a Live item — so a bare-id nowNext can find
    // the owner.
    private val streamOwners = java.util.concurrent.ConcurrentHashMap<Int, Source>()
    // "<playlistId>@<section>" -> the namespaced item ids a hidden category
    // holds, recorded by each section's read. Replacing a section's entry
    // retracts the old hides (group hidden then unhidden); search strips these
    // ids because it bypasses read().
    private val hiddenItems = java.util.concurrent.ConcurrentHashMap<String, Set<String>>()

    override suspend fun catalog(section: CatalogSection, subscriberId: String): Catalog {
        val targets = sources.filter { it.playlist.carries(section) }
        // A lone source is not wrapped in runCatching, so its failure reaches the caller. With no
        // targets the result is an empty Catalog.
        if (targets.size == 1) return read(targets.first(), section, subscriberId)
        val parts = coroutineScope {
            // A failing source becomes null and is filtered out below.
            targets.map { async { runCatching { read(it, section, subscriberId) }.getOrNull() } }
                .awaitAll()
        }.filterNotNull()
        return Catalog(
            featured = parts.flatMap { it.featured },
            rows = parts.flatMap { it.rows },
            categories = parts.flatMap { it.categories },
        )
    }

    override suspend fun search(query: String, subscriberId: String, sections: Set<CatalogSection>): List<SearchHit> =
        coroutineScope {
            // Namespace each source's answers, fan out in parallel, tolerate
            // dead sources.
            sources.map { source ->
                async {
                    // Snapshot once per source, not per hit.
                    val hidden = hiddenItemIds()
                    // Lock state is read once per source and applied to all of that source's hits.
                    val parentalOn = ParentalControls.listsLocked()
                    // A failing source contributes an empty list instead of failing the whole
                    // search.
                    runCatching { source.service.search(query, subscriberId, sections) }
                        .getOrDefault(emptyList())
                        .map { it.copy(item = own(source, it.item)) }
                        // Hidden titles never surface in search either.
                        .filter { it.item.id !in hidden }
                        // Restricted titles stay hidden while the lists are locked.
                        .filter { !(parentalOn && ParentalControls.isRestricted(it.item)) }
                }
            }.awaitAll().flatten()
        }

    @Throws(XtreamException::class)
    override suspend fun seriesInfo(seriesId: Int): TitleDetail {
        // Our own results first; if unknown, fall back to the first source.
        val owner = seriesOwners[seriesId]
            ?: sources.firstOrNull()
            ?: return TitleDetail.Empty
        // Exceptions from the owning service propagate to the caller.
        return owner.service.seriesInfo(seriesId)
    }

    // Detail dispatches on the id namespace. Without a known prefix the
    // interface's default implementation answers.
    override suspend fun movieDetail(item: MediaItem): TitleDetail {
        val owner = ownerOf(item) ?: return super.movieDetail(item)
        // The owner only knows bare ids; the namespaced id is restored on the result.
        val stripped = item.copy(id = item.id.bareId())
        // The owner's service gets its BARE id; the result carries the
        // namespaced id again.
        return owner.service.movieDetail(stripped).copy(id = item.id)
    }

    override suspend fun nowNext(streamId: Int): List<EpgEntry> {
        // Registry first; if unknown, fall back to the first source.
        val owner = streamOwners[streamId]
            ?: sources.firstOrNull()
            ?: return emptyList()
        // A stream id never seen in a Live item goes to the first source.
        return owner.service.nowNext(streamId)
    }

    /**
     * Unfiltered section categories for one source, including hidden groups
     * (the catalog read below drops them). Ids namespaced, user order applied;
     * [playlistId] unknown or section not carried → empty.
     */
    suspend fun allGroups(playlistId: String, section: CatalogSection): List<CatalogCategory> {
        val source = byPrefix[playlistId] ?: return emptyList()
        if (!source.playlist.carries(section)) return emptyList()
        val catalog = source.service.catalog(section, Catalogs.SUBSCRIBER)
        // Order by bare ids, then prefix them. This bypasses read(), so nothing is hidden, locked
        // or recorded as a load.
        return arranged(source, catalog.categories) { it.id }
            .map { it.copy(id = "$playlistId@${it.id}") }
    }

    /**
     * Under a provider-category lock, remember exactly which titles are in
     * locked categories (namespaced ids). Only runs when something is locked.
     */
    private fun noteRestricted(source: Source, categories: List<CatalogCategory>) {
        if (ParentalControls.state.value.lockedCategories.isEmpty()) return
        val ids = categories
            .filter { ParentalControls.isCategoryLocked(it.title) }
            .flatMap { category -> category.items.map { "${source.playlist.id}@${it.id}" } }
            .toSet()
        // Ids are only ever added here, never removed.
        if (ids.isNotEmpty()) ParentalControls.addRestrictedIds(ids)
    }

    /** Union of every recorded hidden-item id. */
    private fun hiddenItemIds(): Set<String> {
        if (hiddenItems.isEmpty()) return emptySet()
        // A single entry is returned as is, without building a new set.
        if (hiddenItems.size == 1) return hiddenItems.values.first()
        return hiddenItems.values.flatten().toSet()
    }

    private fun noteHidden(source: Source, section: CatalogSection, categories: List<CatalogCategory>) {
        val hiddenGroups = getCurrent(source).hiddenGroups
        val key = "${source.playlist.id}@${section.name}"
        // With no hidden groups the section's entry is removed, which retracts hides recorded by
        // an earlier read.
        if (hiddenGroups.isEmpty()) {
            hiddenItems.remove(key)
            return
        }
        hiddenItems[key] = categories
            .filter { it.id in hiddenGroups }
            .flatMap { category -> category.items.map { "${source.playlist.id}@${it.id}" } }
            .toSet()
    }

    /**
     * With no '@', the lookup key is the given default rather than the whole id, so a bare id is
     * never mistaken for a playlist id.
     */
    private fun ownerOf(item: MediaItem): Source? =
        byPrefix[item.id.substringBefore('@', "")]

    private suspend fun read(source: Source, section: CatalogSection, subscriberId: String): Catalog {
        // A failure here propagates; catalog() skips the source only when reading several.
        val raw = source.service.catalog(section, subscriberId)
        // Record how many items the read section delivered; the sections not
        // read here are passed as -1. A title listed in two categories (the Recently Added shelf)
        // counts once.
        val titles = raw.categories.flatMap { it.items }.distinctBy { it.id }.size
        PlaylistStore.recordLoad(
            source.playlist.id,
            channels = if (section == CatalogSection.LiveTv) titles else -1,
            movies = if (section == CatalogSection.Movies) titles else -1,
            shows = if (section == CatalogSection.Series) titles else -1,
            expiresAtSeconds = null,
        )
        // User prefs are read at use time, so edits made after the source was
        // created apply to this read.
        val current = getCurrent(source)
        // These are bare ids, so they are compared against raw row and category ids before
        // namespacing.
        val hiddenGroups = current.hiddenGroups
        // Pass the unfiltered categories so the hidden ids are recorded even though those
        // categories are dropped below.
        noteHidden(source, section, raw.categories)
        // Remember titles of locked categories as restricted, then drop locked
        // categories and restricted hero items while the lists are locked.
        noteRestricted(source, raw.categories)
        // Runs after restricted ids are noted for this section.
        ParentalControls.noteSectionIndexed(source.playlist.id, section)
        val hideLocked: (String) -> Boolean = { title ->
            ParentalControls.listsLocked() && ParentalControls.isCategoryLocked(title)
        }
        // Namespace first, because restricted ids are stored in the "<playlistId>@<bareId>" form.
        val featured = raw.featured
            .map { own(source, it) }
            .filterNot { ParentalControls.listsLocked() && ParentalControls.isRestricted(it.asMediaItem()) }
        // Rows follow the user's group order; hidden and locked rows are dropped.
        val rows = arranged(source, raw.rows.filterNot { it.id in hiddenGroups || hideLocked(it.title) }) { it.id }
            .map { row ->
                row.copy(id = "${source.playlist.id}@${row.id}", items = row.items.map { own(source, it) })
            }
        // Categories get the same order and hide treatment as rows.
        val categories = arranged(source, raw.categories.filterNot { it.id in hiddenGroups || hideLocked(it.title) }) { it.id }
            .map { cat ->
                cat.copy(id = "${source.playlist.id}@${cat.id}", items = cat.items.map { own(source, it) })
            }
        return Catalog(featured, rows, categories)
    }

    /**
     * Arrange one section's items by the user's drag order. Ranked items follow
     * [Playlist.groupOrder] (bare ids); groups the user never moved keep their
     * discovery order, appended after every ranked one.
     */
    private fun <T> arranged(source: Source, entries: List<T>, idOf: (T) -> String): List<T> {
        val groupOrder = getCurrent(source).groupOrder
        if (groupOrder.isEmpty()) return entries
        // If groupOrder repeats an id, the later index wins.
        val rank = groupOrder.withIndex().associate { (i, id) -> id to i }
        val (ranked, unranked) = entries.partition { idOf(it) in rank }
        // Example: groupOrder [b, a] and entries [a, c, b] give [b, a, c]. Ranked ids absent from
        // entries are ignored, and unranked entries keep their incoming order.
        return ranked.sortedBy { rank.getValue(idOf(it)) } + unranked
    }

    /** Current prefs for a source, read after any edit so lookups see live values. */
    private fun getCurrent(source: Source): Playlist =
        PlaylistStore.playlists.value.firstOrNull { it.id == source.playlist.id } ?: source.playlist

    /** Namespace an item for the outside world and remember what it teaches us. */
    private fun own(source: Source, item: MediaItem): MediaItem {
        // The latest source to emit a series id wins, so two playlists sharing a bare series id
        // route seriesInfo to whichever was read last.
        item.seriesId?.let { seriesOwners[it] = source }
        // Remember which source owns each Live stream so nowNext (EPG) can route
        // by bare stream id alone. Live ids are bare inside the source
        // ("live-<streamId>").
        if (item.kind == MediaKind.Live) {
            // bareId() first drops any "<playlistId>@" prefix, then "live-" is removed, so
            // "p1@live-42" and "live-42" both register 42; an id that doesn't parse as an Int
            // registers no owner.
            item.id.bareId().removePrefix("live-").toIntOrNull()?.let { streamOwners[it] = source }
        }
        return item.copy(
            id = "${source.playlist.id}@${item.id}",
            // Hidden logos: live items lose their poster.
            posterUrl = if (getCurrent(source).logos == LogosPriority.Hidden && item.kind == MediaKind.Live) null else item.posterUrl,
        )
    }

    /**
     * Only the id is namespaced; hero posters are left unchanged.
     */
    private fun own(source: Source, hero: HeroItem): HeroItem =
        hero.copy(id = "${source.playlist.id}@${hero.id}")

    private companion object {
        /** The source-assigned part of a namespaced id. */
        fun String.bareId(): String = substringAfterLast('@')
    }
}
