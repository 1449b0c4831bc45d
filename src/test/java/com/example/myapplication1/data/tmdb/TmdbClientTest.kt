/*
 * Runs CastDirectory, GenreDirectory, TitleIds and TmdbFacts against the StandIn server's TMDB
 * backend. In the first test a line is added to PlaylistStore, so titles matched back carry that
 * line's id. The directories are cleared, or TitleIds forgotten, before each scenario so results
 * come from new requests. One test takes the network down by sending every request through a proxy
 * on a port with nothing listening. Another cancels a lookup partway through and checks that the
 * next caller still gets the facts.
 */
package com.example.myapplication1.data.tmdb

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.StandIn
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.xtream.XtreamCredentials
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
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

        // tmdbId 9001 is looked up directly. Person 5001 and the Action genre then lead back to
        // the line's vod-201 item.
        val cast = CastDirectory.castOf(MediaItem("${line.id}@vod-201", "Iron Tide", "", tmdbId = 9001))
        assertEquals("Mara Quinlan" to "Captain Vera Holt", cast.first().let { it.name to it.role })
        assertEquals("Mara Quinlan", CastDirectory.person(5001)?.name)
        // A person id the backend does not know reads as null.
        assertNull(CastDirectory.person(4040))
        assertTrue("${line.id}@vod-201" in CastDirectory.titlesOf(5001).map { it.item.id })
        assertTrue("${line.id}@vod-201" in GenreDirectory.titlesOf(Genre.Action).movies.map { it.id })
    }

    @Test
    fun aDubbedTitleWhoseSearchFailedIsMatchedOnceTheNetworkIsBack(): Unit = runBlocking {
        SettingsStore.bind(ApplicationProvider.getApplicationContext())
        StandIn.start()
        TitleIds.forget()
        val item = MediaItem("p@vod-201", "EN - Iron Tide مدبلجة", "", year = 2021)
        val normal = ProxySelector.getDefault()
        // Every request goes through a proxy that is not there: the network is down.
        val closed = ServerSocket(0).use { it.localPort }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closed)))
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
        try {
            // The search fails and returns null. Restoring the selector in finally returns the
            // process to its normal routing, and the same item then matches 9001, so the failure
            // was not remembered.
            assertNull(TitleIds.of(item))
        } finally {
            ProxySelector.setDefault(normal)
        }
        assertEquals(9001, TitleIds.of(item))
    }

    @Test
    fun factsOfACancelledLookupAreFetchedForTheNextCaller(): Unit = runBlocking {
        StandIn.start()
        CastDirectory.clear()
        val item = MediaItem("p@vod-201", "Iron Tide", "", tmdbId = 9001)
        // UNDISPATCHED runs the lookup up to its first suspension before cancel, so it is cut off
        // partway. The next call must still return the 7.4 rating.
        launch(start = CoroutineStart.UNDISPATCHED) { TmdbFacts.of(item) }.apply { cancel() }.join()
        assertEquals(7.4, TmdbFacts.of(item)?.rating)
    }
}
