/*
 * Runs CatalogRoute in Robolectric Compose tests on a 1280 by 720 dp screen, over catalogs loaded
 * from the host that StandIn.start() returns. Before each test, the settings, playlist and library
 * stores are bound. Only then does each test add a playlist line pointing at that host and compose
 * the route. The shows and gone helpers poll the semantics tree for text, with a ten-second limit.
 * The left helper reads a node's horizontal position, so sort order can be checked from where
 * things sit on screen.
 */
package com.example.myapplication1.ui.catalog

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.StandIn
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.PlaybackQueue
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.tmdb.Suggestions
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.ui.components.SortOrder
import com.example.myapplication1.ui.theme.MoodTvTheme
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** CatalogRoute as the shell mounts it, over catalogs loaded from the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class CatalogRouteTest {
    @get:Rule val compose = createComposeRule()
    /**
     * JUnit 4 builds a fresh instance for every test method, so this runs once per test, and each
     * test gets the host string its playlist lines point at.
     */
    private val host = StandIn.start()

    /**
     * The shared stores must be bound to the application before a test adds a line, reads
     * favourites or reads history.
     */
    @Before
    fun bind() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SettingsStore.bind(app)
        PlaylistStore.bind(app, XtreamCredentials.Empty, null)
        LibraryStore.bind(app)
    }

    /** Waits for [text], then lets the column's hover selection (220 ms) settle. */
    private fun shows(text: String) {
        // waitUntil throws after 10 000 ms if no node carries the text. The extra 300 ms covers
        // the 220 ms hover delay with 80 ms to spare.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.advanceTimeBy(300)
    }

    /**
     * This does not advance the clock. It only confirms that a pane has dropped some content.
     */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Returns the left edge, in root coordinates, of the first node whose text contains text. A
     * smaller value means further left in a row. It throws if nothing matches.
     */
    private fun left(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().fetchSemanticsNode().boundsInRoot.left

    @Test
    fun liveTvSwitchesGroupTogglesAFavouriteAndQueuesTheGroupOnPlay() {
        // The line is added before the route is composed, so the route's first load uses this
        // host.
        PlaylistStore.add("Stand-in", host, "demo", "demo123")
        var played: MediaItem? = null
        compose.setContent { MoodTvTheme { CatalogRoute(CatalogSection.LiveTv, onSelect = { played = it }) } }
        // The column holds Favourites and the groups; the pane starts on a rail per group.
        shows("Harbor News 24")
        listOf("Favourites", "All channels", "Kids").forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }

        // onFirst is used because the group label can appear more than once, for instance in the
        // column and as a rail title.
        compose.onAllNodesWithText("Sports").onFirst().performClick()
        // Harbor News 24 vanishing shows that the pane now holds only the Sports group.
        gone("Harbor News 24")
        // A long press toggles the channel as a favourite. waitForIdle lets the store update
        // before favourites are read.
        compose.onNodeWithText("Stadium Two").performTouchInput { longClick() }
        compose.waitForIdle()
        assertEquals(listOf("Stadium Two"), LibraryStore.favourites.value.map { it.title })

        compose.onNodeWithText("Stadium Two").performClick()
        assertEquals("Stadium Two", played?.title)
        // A plain click plays the channel and also fills PlaybackQueue with the whole Sports group
        // in listed order, not just the clicked channel.
        assertEquals(listOf("Stadium One", "Stadium Two"), PlaybackQueue.all().map { it.title })

        // Stadium One leaving while Stadium Two stays shows that the pane is filtered to the
        // favourited channel.
        compose.onNodeWithText("Favourites").performClick()
        gone("Stadium One")
        compose.onNodeWithText("Stadium Two").assertExists()
    }

    @Test
    fun moviesShowTheHeroAndSuggestionsAndSortTheChosenGroup() {
        PlaylistStore.add("Stand-in", host, "demo", "demo123")
        // A watched, engaged title seeds "You may also like".
        val seen = runBlocking { Catalogs.getService().catalog(CatalogSection.Movies, Catalogs.SUBSCRIBER) }.categories[1].items[0]
        // These calls run before Suggestions.forSection, which reads the history and engaged lists
        // they fill.
        LibraryStore.stageWatched(seen, seen.streamUrl!!)
        LibraryStore.commitWatched(seen.streamUrl)
        LibraryStore.commitEngaged(seen.streamUrl)
        // The expected first suggestion is computed from the lists just written, so no suggested
        // title is hard-coded.
        val suggestion = runBlocking {
            Suggestions.forSection(CatalogSection.Movies, LibraryStore.history.value, LibraryStore.engaged.value)
        }.first()
        var opened: MediaItem? = null
        // order is Compose state, so assigning it later recomposes CatalogRoute with the new
        // sortOrder without another setContent.
        var order by mutableStateOf(SortOrder.Default)
        compose.setContent { MoodTvTheme { CatalogRoute(CatalogSection.Movies, sortOrder = order, onSelect = { opened = it }) } }
        shows("You may also like")
        listOf("Play", "My List", "History", "All movies").forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }
        // onFirst is used because the suggested title may also appear in other rails.
        compose.onAllNodesWithText(suggestion.title).onFirst().performClick()
        assertEquals(suggestion.title, opened?.title)

        compose.onNodeWithText("Comedy Movies").performClick()
        shows("Paper Lanterns")
        // Under SortOrder.Default, Paper Lanterns sits left of Uncle Bram in the Comedy Movies
        // group.
        assertTrue(left("Paper Lanterns") < left("Uncle Bram"))
        order = SortOrder.NameDesc
        // NameDesc must swap the two titles. The test polls because the change appears only after
        // recomposition.
        compose.waitUntil(10_000) { left("Uncle Bram") < left("Paper Lanterns") }
    }

    @Test
    fun anUnreachablePanelShowsTheFailurePaneAndTryAgainReloads() {
        // Port 0 asks the OS for a free port, and use closes the socket at once, so connecting to
        // that port is expected to fail.
        val closed = ServerSocket(0).use { it.localPort }
        val line = PlaylistStore.add("Gone", "http://127.0.0.1:$closed", "demo", "demo123")
        compose.setContent { MoodTvTheme { CatalogRoute(CatalogSection.LiveTv) } }
        shows("Couldn't load channels")

        // The same line is copied with the working host. Harbor News 24 appearing after Try again
        // shows that the reload read the updated line.
        PlaylistStore.update(line.copy(host = host))
        compose.onNodeWithText("Try again").performClick()
        shows("Harbor News 24")
    }
}
