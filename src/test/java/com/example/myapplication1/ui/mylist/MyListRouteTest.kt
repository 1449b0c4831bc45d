/*
 * Checks that MyListRoute starts on its empty message. It also checks that, once a movie and a
 * series are toggled into MyListStore.shared, the route shows a Movies row and a Series row and
 * reports the clicked title. The stores are bound and the playlist line added inside the test,
 * before the catalog is read. That way the items the rows render can be compared by equality with
 * what onSelect returns.
 */
package com.example.myapplication1.ui.mylist

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.R
import com.example.myapplication1.StandIn
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MyListStore
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.ui.theme.MoodTvTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The My List tab over MyListStore, with titles from the stand-in's catalog. */
@RunWith(RobolectricTestRunner::class)
class MyListRouteTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun savedTitlesShowInAMoviesAndASeriesRowAndOpenWhenSelected() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        SettingsStore.bind(context)
        PlaylistStore.bind(context, XtreamCredentials.Empty, null)
        LibraryStore.bind(context)
        MyListStore.shared.bind(context)
        // The line must exist before Catalogs.getService() reads the catalogs below.
        PlaylistStore.add("Stand-in", StandIn.start(), "demo", "demo123")
        // The first item of the second movie category and the first item of the first series
        // category are the titles that get saved.
        val (movie, show) = runBlocking {
            val service = Catalogs.getService()
            service.catalog(CatalogSection.Movies, Catalogs.SUBSCRIBER).categories[1].items[0] to
                service.catalog(CatalogSection.Series, Catalogs.SUBSCRIBER).categories[0].items[0]
        }
        var opened: MediaItem? = null
        compose.setContent { MoodTvTheme { MyListRoute(onSelect = { opened = it }) } }
        // The route is composed while the list is empty, so the empty message must show before any
        // toggle.
        compose.onNodeWithText(SettingsStore.text(R.string.my_list_empty)).assertExists()

        // What the hero's and the detail page's My List button do.
        MyListStore.shared.toggle(movie, CatalogSection.Movies)
        // Each toggle stores the item under its section, which decides its row. The route picks
        // the change up without another setContent.
        MyListStore.shared.toggle(show, CatalogSection.Series)
        // The row headers come from each section's label resource.
        compose.onNodeWithText(SettingsStore.text(CatalogSection.Movies.label)).assertExists()
        compose.onNodeWithText(SettingsStore.text(CatalogSection.Series.label)).assertExists()
        compose.onAllNodesWithText(movie.title).onFirst().assertExists()
        compose.onAllNodesWithText(show.title).onFirst().performClick()
        // The whole MediaItem is compared, so the route must hand back an item equal to the saved
        // one.
        assertEquals(show, opened)
    }
}
