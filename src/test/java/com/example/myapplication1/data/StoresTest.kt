/*
 * Checks the persistent stores after each is bound to the Robolectric context. The tests cover
 * SettingsStore round trips and backup, LibraryStore sealing, favourites and history, and
 * PlaylistStore edits that carry ResumeStore and LibraryStore data along. They also cover
 * MyListStore toggling and ResumeStore's limits, MergedCatalogService over two playlists backed by
 * FakeCatalogService, and PlaybackQueue stepping through channels and episodes. Binding a store
 * again rereads its preferences, so a bind after writes is how each test shows the data was stored
 * and not only held in memory.
 */
package com.example.myapplication1.data

import android.app.QueuedWork
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.data.xtream.XtreamCredentials
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stores as MainActivity binds them, and the catalog and queue rules they feed. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun movie(id: String) = MediaItem(id, id, "", streamUrl = "http://panel.test/movie/u/p/$id.mp4")

    @Before
    fun bind() {
        SettingsStore.bind(context)
        PlaylistStore.bind(context, XtreamCredentials.Empty, null)
        LibraryStore.bind(context)
        ResumeStore.bind(context)
        MyListStore.shared.bind(context)
    }

    @Test
    fun settingsPersistAcrossRebindAndSurviveBackupRestore() {
        val channel = PlaybackRequest("News", "", "http://panel.test/live/u/p/1.ts", isLive = true, streamId = 1)
        SettingsStore.setConfirmExit(false)
        SettingsStore.setOutputFormat(OutputFormat.MpegTs)
        // The agent is given surrounding spaces and a CR LF in the middle, and the saved value has
        // all of them stripped, leaving "Box/1".
        SettingsStore.setUserAgent(" Box\r\n/1 ")
        SettingsStore.rememberChannel(channel)
        val saved = SettingsStore.settings.value
        assertEquals("Box/1", saved.userAgent)
        // Rebinding rereads storage, so equality shows that every setting, including the
        // remembered channel, was written.
        SettingsStore.bind(context)
        assertEquals(saved, SettingsStore.settings.value)

        // backUp must return non-null. The two changes after it are then undone by restore, which
        // returns true and brings back the exact earlier settings and last channel.
        SettingsStore.backUp()!!
        SettingsStore.setConfirmExit(true)
        SettingsStore.setIncludeVod(false)
        assertTrue(SettingsStore.restore())
        assertEquals(saved, SettingsStore.settings.value)
        assertEquals(channel, SettingsStore.lastChannel())
    }

    @Test
    fun secretIsStoredSealedAndOpensAgain() {
        val prefs = context.getSharedPreferences("mood_library", Context.MODE_PRIVATE)
        // A favourite stored plain, as before sealing: bind seals it.
        prefs.edit().putString("favourites", JSONArray().put(LibraryStore.toJson(movie("p@vod-7"))).toString()).commit()
        LibraryStore.bind(context)
        // waitToFinish flushes pending apply writes, so the XML read next reflects what bind
        // stored.
        QueuedWork.waitToFinish()
        val file = File(context.dataDir, "shared_prefs/mood_library.xml").readText()
        // The id fragment must not appear in the raw file, yet a second bind reads the same id
        // back.
        assertFalse(file.contains("vod-7"))
        LibraryStore.bind(context)
        assertEquals(listOf("p@vod-7"), LibraryStore.favourites.value.map { it.id })
    }

    @Test
    fun playlistIsAddedUpdatedAndRemovedWithWhatWasKeptForIt() {
        val added = PlaylistStore.add("", "http://panel.test", "u", "p")
        assertEquals("panel.test", added.name)
        ResumeStore.save("http://panel.test/movie/u/p/7.mp4", 60_000, 0)
        LibraryStore.toggleFavourite(movie("${added.id}@vod-7"))
        // The copy keeps the playlist id, so byId still finds it after the name and host change.
        PlaylistStore.update(added.copy(name = "Home", host = "http://moved.test"))
        assertEquals("Home", PlaylistStore.byId(added.id)?.name)
        // What was kept for the playlist follows it to the new host, and goes with it.
        val moved = "http://moved.test/movie/u/p/7.mp4"
        assertEquals(60_000L, ResumeStore.positionFor(moved))
        PlaylistStore.remove(added.id)
        assertNull(PlaylistStore.byId(added.id))
        // After remove, the moved URL reads back 0, the same as a URL never saved, and the
        // playlist's favourite is gone too.
        assertEquals(0L, ResumeStore.positionFor(moved))
        assertTrue(LibraryStore.favourites.value.isEmpty())
    }

    @Test
    fun favouritesToggleAndHistoryCommitsOnlyTheStagedUrl() {
        val item = movie("p@vod-1")
        // Two toggles cancel each other out. The third leaves the item favourited for the reload
        // check below.
        LibraryStore.toggleFavourite(item)
        LibraryStore.toggleFavourite(item)
        assertFalse(LibraryStore.isFavourite(item.id))
        LibraryStore.toggleFavourite(item)
        // Staging ties the item to url-1. Committing a different URL leaves history empty, and
        // only committing url-1 adds it.
        LibraryStore.stageWatched(item, "url-1")
        LibraryStore.commitWatched("url-2")
        assertTrue(LibraryStore.history.value.isEmpty())
        LibraryStore.commitWatched("url-1")
        // commitEngaged marks the id as engaged. The bind afterwards shows that favourites,
        // history and engaged were all persisted.
        LibraryStore.commitEngaged("url-1")
        LibraryStore.bind(context)
        assertEquals(listOf(item.id), LibraryStore.favourites.value.map { it.id })
        assertEquals(listOf(item.id), LibraryStore.history.value.map { it.id })
        assertEquals(setOf(item.id), LibraryStore.engaged.value)
    }

    @Test
    fun myListToggles() {
        val list = MyListStore.shared
        val show = MediaItem("p@series-3", "Show", "", kind = MediaKind.Series, seriesId = 3)
        // Toggling in the Series section adds the show, and seriesOf finds it among the entries
        // after a rebind. A second toggle removes it, which also survives a rebind.
        list.toggle(show, CatalogSection.Series)
        list.bind(context)
        assertEquals(listOf(show.id), list.seriesOf(list.entries.value).map { it.id })
        list.toggle(show, CatalogSection.Series)
        list.bind(context)
        assertFalse(list.contains(show.id))
    }

    @Test
    fun resumePointIsSavedAndReadBackUnlessTooEarlyOrNearTheEnd() {
        // With a one-hour duration, 60 s is kept. 14 s counts as too early, and 3,520 s, 80 s from
        // the end, counts as too near the end, so both read back 0.
        ResumeStore.save("u1", 60_000, 3_600_000)
        ResumeStore.save("u2", 14_000, 3_600_000)
        ResumeStore.save("u3", 3_520_000, 3_600_000)
        ResumeStore.bind(context)
        assertEquals(listOf(60_000L, 0L, 0L), listOf("u1", "u2", "u3").map(ResumeStore::positionFor))
    }

    @Test
    fun mergedCatalogStampsIdsPerSourceAndHonoursHiddenGroups(): Unit = runBlocking {
        // Each Source pairs a playlist with its own FakeCatalogService(0); the second playlist
        // hides the group "news".
        val merged = MergedCatalogService(listOf(
            Playlist("one", "One", "http://a.test", "u", "p"),
            Playlist("two", "Two", "http://b.test", "u", "p", hiddenGroups = setOf("news")),
        ).map { MergedCatalogService.Source(it, FakeCatalogService(0)) })
        val live = merged.catalog(CatalogSection.LiveTv, Catalogs.SUBSCRIBER)
        // Row and category ids are prefixed with the playlist id and "@". So "sports" appears once
        // per source, and "news" only from playlist one.
        assertEquals(listOf("one@news", "one@sports", "two@sports"), live.rows.map { it.id })
        assertEquals(listOf("one@news", "one@sports", "two@sports"), live.categories.map { it.id })
        // Item ids get the same prefix, so the third row's first item reads "two@sports-one".
        assertEquals("two@sports-one", live.rows[2].items[0].id)
        // Search bypasses the catalog read, yet hidden titles stay out.
        val hits = merged.search("News 24", Catalogs.SUBSCRIBER, setOf(CatalogSection.LiveTv))
        assertEquals(listOf("one@news-24"), hits.map { it.item.id })
    }

    @Test
    fun playbackQueueTunesToNextAndPreviousChannelAndStopsAtARunsEdge() {
        val channels = (1..3).map {
            MediaItem("p@live-$it", "Ch $it", "", streamUrl = "http://h/live/u/p/$it.ts", kind = MediaKind.Live)
        }
        // Opened at the first channel: +1 gives Ch 2 with number 2, -1 returns to Ch 1, and
        // another -1 wraps round to Ch 3.
        PlaybackQueue.open(channels, channels[0])
        assertEquals("Ch 2" to 2, PlaybackQueue.tune(1)?.let { it.request.title to it.number })
        assertEquals("Ch 1", PlaybackQueue.tune(-1)?.request?.title)
        assertEquals("Ch 3", PlaybackQueue.tune(-1)?.request?.title)

        val episodes = (1..2).map { Episode("e$it", 1, it, "E$it", "http://h/series/u/p/e$it.mkv") }
        // Opened on the last episode, tune(1) returns null at the end of the run. tune(-1) gives
        // episode 1 with the subtitle "S01E01 • E1".
        PlaybackQueue.openEpisodes(episodes, episodes[1], "Show")
        assertNull(PlaybackQueue.tune(1))
        assertEquals("S01E01 • E1", PlaybackQueue.tune(-1)?.request?.subtitle)
    }
}
