package com.example.myapplication1.data

import com.example.myapplication1.R
import com.example.myapplication1.data.xtream.PanelCache
import com.example.myapplication1.data.xtream.XtreamApi
import com.example.myapplication1.data.xtream.XtreamCatalogService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The one wiring point: which catalog backend the app talks to, built from the
 * active playlists. With no active playlist, the built-in fake catalog is used.
 */
object Catalogs {

    /** The subscriber id passed to every catalog request. */
    const val SUBSCRIBER = "demo-subscriber"

    /** The merged service, keyed by the settings of the active playlists it
     *  was built from. */
    @Volatile private var cached: Pair<String, MergedCatalogService>? = null

    private var updating: Job? = null
    private var warmUp: Job? = null
    private val fake = FakeCatalogService()

    /** Bumps when a forced update finishes, on [regroup] and on [refresh], so
     *  screens read their data again. */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /** Background scope for the warm-up and forced updates, not tied to any
     *  screen. */
    private val warmUpScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Progress of a forced update: which playlist is running, which are done,
     * which failed and whether the whole run has finished.
     */
    data class RefreshProgress(
        val running: Set<String> = emptySet(),
        val done: Set<String> = emptySet(),
        /** Error message per playlist id that failed. */
        val failed: Map<String, String> = emptyMap(),
        val finished: Boolean = false,
    ) {
        // Only reflects a playlist in progress; after the last one this turns false just before
        // finished is set.
        val busy: Boolean
            get() = running.isNotEmpty()
    }

    private val _refresh = MutableStateFlow(RefreshProgress())
    val refreshProgress: StateFlow<RefreshProgress> = _refresh.asStateFlow()

    /** Forces a refresh of every active playlist. */
    fun updateAll() = update(PlaylistStore.active)

    /** Clears the outcome of a finished run; does nothing while an update is
     *  still running. */
    fun forgetRefreshOutcome() {
        if (updating?.isActive == true) return
        _refresh.value = RefreshProgress()
    }

    /**
     * Forces a refresh of [lines]: drops what is cached, then asks each
     * playlist's provider again for every section it carries, one playlist at
     * a time, reporting progress and failures through [refreshProgress].
     * When all are done, the revision is bumped and the warm-up restarts.
     */
    fun update(lines: List<Playlist>) {
        if (updating?.isActive == true) return // one forced update at a time

        // An empty list is reported as finished straight away, without dropping any cache or
        // bumping the revision.
        if (lines.isEmpty()) {
            _refresh.value = RefreshProgress(finished = true)
            return
        }
        // Clears the panel cache and the cached service first, so the per-playlist requests below
        // cannot be answered from old data.
        discard()
        _refresh.value = RefreshProgress()
        updating = warmUpScope.launch {
            for (playlist in lines) {
                _refresh.value = _refresh.value.copy(running = setOf(playlist.id))
                // A separate service per playlist, apart from the merged one, so one playlist's
                // failure can be told apart from the others.
                val service = XtreamCatalogService(
                    XtreamApi(playlist.credentials),
                    outputFormat = playlist.outputFormat,
                )
                // Stops at the first section that fails; that failure is the playlist's outcome.
                val exception = CatalogSection.entries.filter { playlist.carries(it) }
                    .firstNotNullOfOrNull { section ->
                        runCatching { service.catalog(section, SUBSCRIBER) }.exceptionOrNull()
                    }
                // Read again after the run, so the done and failed sets from earlier playlists are
                // kept.
                val progress = _refresh.value
                _refresh.value = progress.copy(
                    running = emptySet(),
                    done = if (exception == null) progress.done + playlist.id else progress.done,
                    failed = if (exception == null) {
                        progress.failed
                    } else {
                        // Exceptions without a message still get a readable entry.
                        val msg = exception.message
                            ?: SettingsStore.text(R.string.couldnt_be_read)
                        progress.failed + (playlist.id to msg)
                    },
                )
            }
            // Marked finished before the revision bump, so screens that reload see the final
            // outcome.
            _refresh.value = _refresh.value.copy(finished = true)
            _revision.value += 1
            // The cached service was dropped at the start, so this warm-up builds a fresh one.
            warmUp()
        }
    }

    /** The service currently in force: the built-in fake catalog when no
     *  playlist is active. */
    fun getService(): CatalogService {
        val lines = PlaylistStore.active
        // The fake catalog is never keyed or cached, so no rebuild happens while no playlist is
        // active.
        if (lines.isEmpty()) return fake

        // Rebuilt only when the active playlists' settings change.
        val key = lines.joinToString("|") {
            "${it.id}:${it.host}:${it.username}:${it.password}:" +
                "${it.outputFormat}:${it.includeLiveTv}:${it.includeVod}:${it.logos}:" +
                "${it.updateOnStart}:${it.updateIntervalHours}"
        }
        // Read the volatile field once, so the key check and the returned service come from the
        // same pair.
        val hit = cached
        if (hit != null && hit.first == key) return hit.second

        // Update on start means a max age of zero, so the panel is always asked again.
        val sources = lines.map { line ->
            val maxAge = if (line.updateOnStart) {
                0L
            } else {
                // Clamped so a negative interval counts as zero and always asks again. Multiplied
                // as a Long, so 6 hours gives 21,600,000 ms.
                line.updateIntervalHours.coerceAtLeast(0) * 3_600_000L
            }
            MergedCatalogService.Source(
                playlist = line,
                service = XtreamCatalogService(
                    XtreamApi(line.credentials, keepListsForMs = maxAge),
                    outputFormat = line.outputFormat,
                ),
            )
        }
        val service = MergedCatalogService(sources)
        cached = key to service
        return service
    }

    fun isLive(): Boolean = PlaylistStore.active.isNotEmpty()

    /** Starts a background walk over every catalog section to fill the
     *  caches, unless one is already running or no playlist is active. */
    fun warmUp() {
        if (!isLive()) return
        if (warmUp?.isActive == true) return
        // Taken before launching, so the whole walk uses the service in force when it started,
        // even if the playlists change meanwhile.
        val service = getService()
        warmUp = warmUpScope.launch {
            for (section in CatalogSection.entries) {
                // Failures are ignored; the row loads through the normal path later.
                runCatching { service.catalog(section, SUBSCRIBER) }
            }
        }
    }

    /** Bumps the revision so screens read their data again, without dropping
     *  any cache. */
    fun regroup() {
        _revision.value += 1
    }

    /**
     * Drops everything that came from providers and bumps the revision, so
     * screens ask again rather than trusting what is cached.
     */
    fun refresh() {
        discard()
        _revision.value += 1
    }

    /** Resets the refresh progress, clears the panel cache and the cached
     *  service, and cancels the warm-up. */
    private fun discard() {
        _refresh.value = RefreshProgress()
        PanelCache.clear()
        cached = null
        warmUp?.cancel()
        warmUp = null
    }

    /** Cancels the warm-up and drops the cached service and panel cache. */
    fun reset() {
        warmUp?.cancel()
        warmUp = null
        cached = null
        PanelCache.clear()
    }
}
