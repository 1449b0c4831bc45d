package com.example.myapplication1.ui.player

import android.app.Activity
import coil3.SingletonImageLoader
import coil3.annotation.DelicateCoilApi
import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.PlaybackActivity
import com.example.myapplication1.StandIn
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.PlaybackQueue
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.ResumeStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.playbackRequest
import com.example.myapplication1.data.xtream.XtreamCredentials
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.videolan.libvlc.MediaPlayer as VlcPlayer

/**
 * The player as PlaybackActivity opens it, on the stand-in's streams. The stand-in's bytes are not
 * video, so what is checked is what the player is handed and shows, not the picture.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    // Drives the activity's composition on the test clock.
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var live: CatalogCategory

    @Before
    fun catalog() {
        val host = StandIn.start()
        SettingsStore.bind(app)
        PlaylistStore.bind(app, XtreamCredentials.Empty, null)
        ResumeStore.bind(app)
        PlaylistStore.add("Stand-in", host, "demo", "demo123")
        live = runBlocking { Catalogs.getService().catalog(CatalogSection.LiveTv, Catalogs.SUBSCRIBER) }.categories[0]
        PlaybackQueue.open(live.items, live.items[0])
    }

    /** Opens PlaybackActivity with the intent PlaybackActivity.start sends. */
    @OptIn(DelicateCoilApi::class)
    private fun open(request: PlaybackRequest): ActivityController<PlaybackActivity> {
        // An earlier test's screen may have made Coil's default loader; the activity sets its own.
        SingletonImageLoader.reset()
        val from = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        PlaybackActivity.start(from, request)
        return Robolectric.buildActivity(PlaybackActivity::class.java, shadowOf(from).nextStartedActivity).setup()
            .also { settle() }
    }

    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun Activity.press(vararg codes: Int) = codes.forEach {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        settle()
    }

    private fun <T> find(view: View, pick: (View) -> T?): T? =
        pick(view) ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), pick) } }

    /**
     * The channel [item] is on screen: the engine playing has its stream. The stand-in's filler fails
     * ExoPlayer over to the other container and then to libVLC, so any of them may hold it by now.
     */
    private fun Activity.assertPlays(item: MediaItem) {
        val request = item.playbackRequest(CatalogSection.LiveTv)!!
        val media = find(window.decorView) { view ->
            when (val player = view.tag) {
                is ExoPlayer -> player.currentMediaItem?.localConfiguration?.uri
                is VlcPlayer -> player.media?.uri
                else -> null
            }
        }?.toString()
        assertTrue("$media", media in listOf(request.url, request.fallbackUrl))
    }

    /** Waits until [text] shows, while the stand-in answers on other threads. */
    private fun await(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun liveChannelPlaysZapsAndAsksBeforeLeaving() {
        val activity = open(live.items[0].playbackRequest(CatalogSection.LiveTv)!!).get()
        activity.assertPlays(live.items[0])
        activity.press(KeyEvent.KEYCODE_CHANNEL_UP)
        activity.assertPlays(live.items[1])
        // The zapped-to channel is the one the app returns to.
        assertEquals(live.items[1].streamUrl, SettingsStore.lastChannel()?.url)
        activity.press(KeyEvent.KEYCODE_DPAD_LEFT)
        activity.assertPlays(live.items[0])
        // "Confirm playback exit" is on by default: the first Back hides the transport, the next asks.
        activity.press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun okOpensTheBrowserOnTheGroupWithWhatIsOnAndPicksAChannel() {
        val activity = open(live.items[0].playbackRequest(CatalogSection.LiveTv)!!).get()
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        live.items.forEach { await(it.title) }
        val now = runBlocking { Catalogs.getService().nowNext(101) }.first { it.isOn(System.currentTimeMillis()) }
        compose.mainClock.advanceTimeBy(1_000)
        await(now.title)
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        activity.assertPlays(live.items[1])
    }

    @Test
    fun quickBarPicksAnAspectMode() {
        val activity = open(live.items[0].playbackRequest(CatalogSection.LiveTv)!!).get()
        // Down on live opens the quick bar on Video; each cell shows its current choice (no tracks
        // are known before the stream decodes). The aspect picker is three cells on.
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        listOf("Auto", "Default", "Off", "Normal").forEach(::await)
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        await("Zoom")
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        await("Fill screen")
        assertEquals(0, compose.onAllNodes(hasText("Zoom")).fetchSemanticsNodes().size)
    }

    @Test
    fun movieResumesSeeksScrubsAndBackSavesThePosition() {
        val movie = runBlocking { Catalogs.getService().catalog(CatalogSection.Movies, Catalogs.SUBSCRIBER) }
            .categories[1].items[0].playbackRequest()!!
        ResumeStore.save(movie.url, 60_000, 0)
        SettingsStore.setConfirmPlaybackExit(false)
        val controller = open(movie)
        val activity = controller.get()
        await("1:00")
        // Right moves from Play/Pause to +10 s, OK presses it.
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        await("1:10")
        // On the bar a held Right scrubs 10 s a repeat; letting go seeks there.
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        (0..2).forEach { activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, it)) }
        settle()
        await("1:40")
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        activity.press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(100_000L, ResumeStore.positionFor(movie.url))
    }

    @Test
    fun nextAndPreviousEpisode() {
        val show = runBlocking { Catalogs.getService().seriesInfo(301) }.seasons[0].episodes
        PlaybackQueue.openEpisodes(show, show[0], "Harbor Lights")
        val activity = open(show[0].playbackRequest("Harbor Lights")).get()
        await(show[0].playbackRequest("Harbor Lights").subtitle)
        // The buttons: previous, -10 s, Play/Pause (focused), +10 s, next.
        activity.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        await(show[1].playbackRequest("Harbor Lights").subtitle)
        activity.press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT)
        activity.press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER)
        await(show[0].playbackRequest("Harbor Lights").subtitle)
    }
}
