package com.example.myapplication1.data.tmdb

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.StandIn
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.xtream.XtreamCredentials
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The TMDB layer against the stand-in's backend, matched against a stand-in line. */
@RunWith(RobolectricTestRunner::class)
class TmdbClientTest {
    @Test
    fun castPersonAndGenreLookupsReturnItemsOnTheLine(): Unit = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        SettingsStore.bind(context)
        PlaylistStore.bind(context, XtreamCredentials.Empty, null)
        val line = PlaylistStore.add("Stand-in", StandIn.start(), "demo", "demo123")
        CastDirectory.clear()
        GenreDirectory.clear()

        val cast = CastDirectory.castOf(MediaItem("${line.id}@vod-201", "Iron Tide", "", tmdbId = 9001))
        assertEquals("Mara Quinlan" to "Captain Vera Holt", cast.first().let { it.name to it.role })
        assertEquals("Mara Quinlan", CastDirectory.person(5001)?.name)
        assertNull(CastDirectory.person(4040))
        assertTrue("${line.id}@vod-201" in CastDirectory.titlesOf(5001).map { it.item.id })
        assertTrue("${line.id}@vod-201" in GenreDirectory.titlesOf(Genre.Action).movies.map { it.id })
    }
}
