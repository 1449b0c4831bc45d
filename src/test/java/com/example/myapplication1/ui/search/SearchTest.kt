/*
 * Checks search results over lines added on the panel that StandIn.start() serves. mount binds the
 * stores, adds one playlist per name, builds a SearchViewModel and composes SearchResults from its
 * uiState. type writes the same text into the composed query and into the model, so the two never
 * disagree. Results arrive asynchronously, so every check first goes through await, which polls
 * for a substring match; count then gives exact node counts for the asserts.
 */
package com.example.myapplication1.ui.search

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.StandIn
import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.ui.theme.MoodTvTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The search page as the shell mounts it, over lines on the stand-in panel and its TMDB. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1400dp")
class SearchTest {
    @get:Rule val composeRule = createComposeRule()
    /**
     * Compose state, so changing it recomposes SearchResults with the new query; a plain var would
     * not trigger recomposition.
     */
    private var query by mutableStateOf("")
    private lateinit var model: SearchViewModel

    private fun mount(vararg lines: String) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Bound with XtreamCredentials.Empty before any add, so the lines searched are the ones
        // named in the lines argument.
        PlaylistStore.bind(app, XtreamCredentials.Empty, null)
        LibraryStore.bind(app)
        SettingsStore.bind(app)
        lines.forEach { PlaylistStore.add(it, StandIn.start(), "demo", "demo123") }
        // The model is built only after the lines are added.
        model = SearchViewModel()
        composeRule.setContent {
            MoodTvTheme {
                val state by model.uiState.collectAsState()
                SearchResults(state = state, query = query, onGenrePicked = model::onGenrePicked)
            }
        }
    }

    private fun type(text: String) {
        query = text
        model.onQueryChange(text)
    }

    /**
     * Substring matching counts every node whose text contains the argument; e.g. count("Harbor")
     * would also count Glass Harbor and Harbor Lights, so exact counts pass a full title.
     */
    private fun count(text: String) = composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * waitUntil throws if no match appears within 15 000 ms, which fails the test.
     */
    private fun await(text: String) = composeRule.waitUntil(15_000) { count(text) > 0 }

    @Test
    fun queryShowsARowPerSectionForThePickedServer() {
        mount("Stand-in", "Backup")
        type("harbor")
        await("Harbor News 24")
        // The section headings, both titles and the second server's name must all be on screen
        // before the count below is trusted.
        listOf("Movies", "Series", "Live TV", "Glass Harbor", "Harbor Lights", "Backup").forEach { await(it) }
        // Both lines carry the channel; the server pills let one line's titles through.
        assertEquals(1, count("Harbor News 24"))
    }

    @Test
    fun personNameShowsTheirTitlesOnTheLine() {
        mount("Stand-in")
        type("Mara Quinlan")
        await("Mara Quinlan on your line")
        await("Glass Harbor")
    }

    @Test
    fun genreOnTheBoardOpensItsGridAndSectionPills() {
        mount("Stand-in")
        // No query has been typed, so the genre board is what shows, and Drama is clicked there.
        composeRule.onNodeWithText("Drama").performClick()
        await("Glass Harbor")
        composeRule.onNodeWithText("Series").performClick()
        await("Harbor Lights")
        await("Foreign")
        // After the Series pill, Harbor Lights and Foreign show while Glass Harbor is gone from
        // the grid.
        assertEquals(0, count("Glass Harbor"))
    }

    @Test
    fun nonsenseShowsNoResults() {
        mount("Stand-in")
        type("zzqx")
        // The message quotes the query, so the expected text carries escaped quotes.
        await("No results for \"zzqx\"")
    }
}
