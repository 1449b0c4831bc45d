/*
 * Tests XtreamApi sign-in and the merged catalog service from Catalogs against the StandIn server,
 * plus a local HttpServer that returns malformed, refused or redirected answers. Sign-in failures
 * arrive as an XtreamException, and its message is compared with resource text from
 * SettingsStore.text. The catalog test adds a line to PlaylistStore and reads each section, series
 * info and now-next through Catalogs.getService(). It checks ids, stream URLs and the counts
 * stored back on the playlist. Each test first binds SettingsStore and PlaylistStore.
 */
package com.example.myapplication1.data.xtream

import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.R
import com.example.myapplication1.StandIn
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SettingsStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The panel client against the stand-in, as sign-in and Catalogs use it. */
@RunWith(RobolectricTestRunner::class)
class XtreamClientTest {
    /**
     * Starting the server when the class is constructed makes its address the default panel
     * address for api.
     */
    private val host = StandIn.start()

    private fun api(user: String, password: String, at: String = host) = XtreamApi(XtreamCredentials(at, user, password))

    /** The message of the XtreamException signing in throws. */
    private fun refusal(api: XtreamApi): String? =
        runBlocking { runCatching { api.authenticate() }.exceptionOrNull() as XtreamException }.message

    @Before
    fun bind() {
        SettingsStore.bind(ApplicationProvider.getApplicationContext())
        PlaylistStore.bind(ApplicationProvider.getApplicationContext(), XtreamCredentials.Empty, null)
    }

    @Test
    fun signInAcceptsAGoodLineAndRefusesAWrongPasswordAndABannedLine() {
        // A good line reports status "Active". A wrong password and the banned account each map to
        // their own message.
        assertEquals("Active", runBlocking { api("demo", "demo123").authenticate() }.status)
        assertEquals(SettingsStore.text(R.string.wrong_credentials), refusal(api("demo", "wrong")))
        assertEquals(SettingsStore.text(R.string.line_banned), refusal(api("banned", "banned123")))
    }

    @Test
    fun eachSectionLoadsIntoTheMergedCatalogWithSeriesAndEpg(): Unit = runBlocking {
        val line = PlaylistStore.add("Stand-in", host, "demo", "demo123")
        val service = Catalogs.getService()
        val live = service.catalog(CatalogSection.LiveTv, Catalogs.SUBSCRIBER)
        assertEquals(listOf("News", "Sports", "Kids"), live.categories.map { it.title })
        val first = live.categories[0].items[0]
        // Ids are the line id, "@", the kind and the stream id. Live stream URLs are
        // host/live/user/password/id.m3u8, here stream 101.
        assertEquals("${line.id}@live-101" to "$host/live/demo/demo123/101.m3u8", first.id to first.streamUrl)
        val movies = service.catalog(CatalogSection.Movies, Catalogs.SUBSCRIBER)
        // The movie categories begin with a Recently Added shelf ahead of the panel's own
        // categories.
        assertEquals(listOf("Recently Added", "Action Movies", "Drama Movies", "Comedy Movies"), movies.categories.map { it.title })
        val series = service.catalog(CatalogSection.Series, Catalogs.SUBSCRIBER)
        assertEquals(4, series.categories.sumOf { it.items.size })
        // The load is recorded on the playlist: distinct titles, the Recently Added shelf not twice.
        assertEquals(Triple(6, 8, 4), PlaylistStore.byId(line.id)!!.let { Triple(it.channels, it.movies, it.shows) })

        // A bare episode list with no season keys or fields is one season.
        val bare = parseSeriesInfo(1, JSONObject("""{"episodes": [{"id": "11", "episode_num": 1}, {"id": "12", "episode_num": 2}]}"""))
        assertEquals(listOf(1), bare.seasons)

        // Series 301 has two seasons of three episodes each. The second season's first episode
        // streams from host/series/user/password/<episode id>.mkv.
        val harbor = service.seriesInfo(301)
        assertEquals(listOf(3, 3), harbor.seasons.map { it.episodes.size })
        assertEquals("$host/series/demo/demo123/3010201.mkv", harbor.seasons[1].episodes[0].streamUrl)

        // A caller cancelled mid-fetch (the channel browser moving on) leaves nothing cached.
        launch(start = CoroutineStart.UNDISPATCHED) { service.nowNext(101) }.apply { cancel() }.join()
        // The new call fetches again and returns the channel's short EPG titles, with descriptions
        // that name the channel.
        val epg = service.nowNext(101)
        assertTrue(epg.isNotEmpty() && epg.all { it.title in setOf("Morning Briefing", "Market Watch", "Harbor Weather", "Headlines at the Hour") })
        assertTrue(epg[0].description!!.contains("on Harbor News 24"))
        // Channel 104 has no short EPG, so the guide is asked; XtreamCredentials.xmltvUrl has a
        // blank (hidden) separator, so the address is broken and the guide yields nothing.
        assertEquals(emptyList<Any>(), service.nowNext(104))
    }

    @Test
    fun panelErrorsBecomeReadableRefusals() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Registers a path that answers with the given code, an optional Location header and a
        // body. An empty body is sent with length -1, which tells HttpServer there is none.
        fun answer(path: String, code: Int, body: String, location: String? = null) = server.createContext(path) { x ->
            location?.let { x.responseHeaders.add("Location", it) }
            x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
            x.responseBody.use { it.write(body.toByteArray()) }
        }
        answer("/html/", 200, "<html>down</html>")
        answer("/broken/", 200, "{\"user_info\": {")
        answer("/blank/", 200, "")
        answer("/denied/", 401, "{}")
        // /loop redirects to itself, so sign-in ends with the redirect refusal. /moved points at
        // the real panel with the credentials, and sign-in through it succeeds.
        answer("/loop/", 302, "", "/loop/player_api.php")
        answer("/moved/", 301, "", "$host/player_api.php?username=demo&password=demo123")
        server.start()
        val at = "http://127.0.0.1:${server.address.port}"
        try {
            // Each path is given as the panel address; the Location headers above show
            // player_api.php being requested beneath it.
            fun failing(path: String) = refusal(api("demo", "demo123", at + path))
            assertEquals(SettingsStore.text(R.string.panel_unexpected), failing("/html"))
            assertEquals(SettingsStore.text(R.string.panel_not_json), failing("/broken"))
            assertEquals(SettingsStore.text(R.string.panel_empty), failing("/blank"))
            assertEquals(SettingsStore.text(R.string.panel_rejected), failing("/denied"))
            assertEquals(SettingsStore.text(R.string.panel_redirected), failing("/loop"))
            assertEquals("Active", runBlocking { api("demo", "demo123", "$at/moved").authenticate() }.status)
            // An https address may not be redirected to plain http, even on the same host.
            assertFalse(canFollowRedirect(URL("https://a.test/"), URL("http://a.test/")))
        } finally {
            server.stop(0)
        }
    }
}
