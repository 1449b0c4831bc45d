/*
 * Opens TitleDetailRoute, ActorRoute and EpisodePicker on titles from the playlist line added
 * before each test. It checks what the pages show and which callbacks and stores their buttons
 * drive. The before-step binds every store the pages touch, then adds the line, so catalog reads
 * resolve against that host. Titles are found by name in the loaded catalog. waitFor polls up to
 * 15 s for substring text, because the pages fill in after loading.
 */
package com.example.myapplication1.ui.detail

import android.app.Application
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.R
import com.example.myapplication1.StandIn
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.DownloadCenter
import com.example.myapplication1.data.DownloadState
import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.MyListStore
import com.example.myapplication1.data.PlaybackQueue
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.ResumeStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.tmdb.CastMember
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.ui.cast.ActorRoute
import com.example.myapplication1.ui.theme.MoodTvTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The detail and actor pages on titles of the stand-in's line, as the shell opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class TitleDetailTest {
    @get:Rule val composeRule = createComposeRule()
    /**
     * JUnit 4 builds a new instance per test method, so each test reads the host this returns.
     */
    private val host = StandIn.start()

    /**
     * Resume points, My List toggles and downloads in the tests rely on these stores being bound
     * before the line is added.
     */
    @Before
    fun line() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SettingsStore.bind(app)
        PlaylistStore.bind(app, XtreamCredentials.Empty, null)
        LibraryStore.bind(app)
        ResumeStore.bind(app)
        MyListStore.shared.bind(app)
        DownloadCenter.shared.bind(app)
        PlaylistStore.add("Stand-in", host, "demo", "demo123")
    }

    /**
     * Searches every category of the section for the first item whose title contains name. first
     * throws if nothing matches, which fails the test early.
     */
    private fun title(section: CatalogSection, name: String): MediaItem = runBlocking {
        Catalogs.getService().catalog(section, Catalogs.SUBSCRIBER).categories.flatMap { it.items }.first { name in it.title }
    }

    /**
     * Unlike the catalog test's helper, this matches substrings and does not advance the clock.
     */
    private fun waitFor(text: String) = composeRule.waitUntil(15_000) {
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun movieShowsItsFactsAndPlayResumesTrailerAndMyListAct() {
        val movie = title(CatalogSection.Movies, "Iron Tide")
        // 60 000 ms saved out of 600 000 gives the movie a resume point, so the page offers
        // Resume.
        ResumeStore.save(movie.streamUrl!!, 60_000, 600_000)
        var played: PlaybackRequest? = null
        var trailer: String? = null
        composeRule.setContent {
            MoodTvTheme { TitleDetailRoute(movie, onPlay = { played = it }, onOpenTrailer = { trailer = it }) }
        }
        waitFor("★ 7.4")
        // The facts line joins year, runtime, genres and rating with two spaces, a bullet and two
        // spaces.
        composeRule.onNodeWithText("2021  •  1h 58m  •  Action, Thriller  •  ★ 7.4").assertExists()
        composeRule.onNodeWithText("A salvage captain races a storm", substring = true).assertExists()

        composeRule.onNodeWithText("Resume").performClick()
        assertEquals(movie.streamUrl, played!!.url)
        // played!! fails the test if Resume never called onPlay. The saved position is still in
        // ResumeStore after pressing Resume.
        assertEquals(60_000L, ResumeStore.positionFor(played.url))
        composeRule.onNodeWithText("Trailer").performClick()
        assertEquals("https://www.youtube.com/watch?v=StandInIT01", trailer)
        composeRule.onNodeWithText("My List").performClick()
        // The movie is stored in My List under its id.
        assertTrue(MyListStore.shared.contains(movie.id))
    }

    @Test
    fun seriesShowsSeasonsAndPlaysAnEpisodeWithItsRunQueued() {
        val series = title(CatalogSection.Series, "Harbor Lights")
        // This is the first season's second episode. seriesId!! expects the series item to carry
        // it.
        val low = runBlocking { Catalogs.getService().seriesInfo(series.seriesId!!) }.seasons[0].episodes[1]
        // 120 000 ms of 2 700 000 makes this episode the last watched, which is why the button
        // reads Resume · S1 E2.
        ResumeStore.save(low.streamUrl, 120_000, 2_700_000)
        var played: PlaybackRequest? = null
        composeRule.setContent { MoodTvTheme { TitleDetailRoute(series, onPlay = { played = it }) } }
        waitFor("Season 2")
        composeRule.onNodeWithText("A lighthouse town keeps its secrets", substring = true).assertExists()
        composeRule.onNodeWithText("S01E01 - Arrival", substring = true).assertExists()

        // The last-watched episode is what Play resumes.
        composeRule.onNodeWithText("Resume · S1 E2").performClick()
        assertEquals(low.streamUrl, played!!.url)
        composeRule.onNodeWithText("S01E03 - The Keeper", substring = true).performClick()
        // The request's title is the series name. The subtitle puts the episode code before the
        // series name and the full episode name.
        assertEquals("Harbor Lights" to "S01E03 • Harbor Lights - S01E03 - The Keeper", played.title to played.subtitle)
        // Six entries show that the queue holds a run of episodes, not only the one clicked.
        assertEquals(6, PlaybackQueue.all().size)
    }

    @Test
    fun castMemberOpensTheActorPageWithTheirTitlesAndBackLeavesEachPage() {
        val movie = title(CatalogSection.Movies, "Iron Tide")
        var left = false
        composeRule.setContent {
            MoodTvTheme {
                // actor is remembered state, so choosing a cast member swaps the detail page for
                // ActorRoute, and that page's onBack swaps back.
                var actor by remember { mutableStateOf<CastMember?>(null) }
                actor?.let { ActorRoute(it, onBack = { actor = null }) }
                    ?: TitleDetailRoute(movie, onOpenActor = { actor = it }, onBack = { left = true })
            }
        }
        waitFor("Tomas Ferreira")
        // Down from Play reaches the face below it: Tomas Ferreira, in a film and a series here.
        composeRule.onRoot().performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.Enter) }
        // Frontier Station and Night Courier are the titles the actor page lists for this cast
        // member.
        waitFor("Frontier Station")
        composeRule.onNodeWithText("Night Courier", substring = true).assertExists()
        // The first Back leaves the actor page, and Play reappearing confirms the detail page is
        // back. The second Back reaches the detail page's onBack.
        composeRule.onRoot().performKeyInput { pressKey(Key.Back) }
        waitFor("Play")
        composeRule.onRoot().performKeyInput { pressKey(Key.Back) }
        composeRule.runOnIdle { assertTrue(left) }
    }

    @Test
    fun episodePickerDownloadsTheChosenEpisodeAndBackDismissesIt() {
        // Series 301 is read directly. Its first season's second episode is the one clicked below.
        val harbor = runBlocking { Catalogs.getService().seriesInfo(301) }
        var back: OnBackPressedDispatcher? = null
        var dismissed = false
        composeRule.setContent {
            // Captured during composition, so the test can send Back through the dispatcher this
            // composition provides.
            back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
            MoodTvTheme { EpisodePicker(harbor.seasons, harbor.title, onDismiss = { dismissed = true }) }
        }
        composeRule.onNodeWithText("S01E02 - Low Tide", substring = true).performClick()
        // Polls DownloadCenter by episode id for up to 15 s until the clicked episode reaches
        // Downloaded.
        composeRule.waitUntil(15_000) { DownloadCenter.shared.stateOf(harbor.seasons[0].episodes[1].id) == DownloadState.Downloaded }
        // runOnIdle runs the press on the main thread after composition settles. The picker must
        // answer with onDismiss.
        composeRule.runOnIdle { back!!.onBackPressed() }
        composeRule.runOnIdle { assertTrue(dismissed) }
    }

    @Test
    fun aFailedLoadShowsItsMessage() {
        // seriesId 999 is expected to be absent from the panel, so loading the details fails.
        val missing = MediaItem("nowhere", "Nowhere Series", "", kind = MediaKind.Series, seriesId = 999)
        composeRule.setContent { MoodTvTheme { TitleDetailRoute(missing) } }
        waitFor("Try again")
        // Expects the panel_unexpected text, read through SettingsStore.text.
        composeRule.onNodeWithText(SettingsStore.text(R.string.panel_unexpected)).assertExists()
    }
}
