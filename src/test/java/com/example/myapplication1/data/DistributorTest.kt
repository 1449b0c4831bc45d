/*
 * Exercises MessageBoard, DistributorChannel and AppUpdate against the StandIn server, with
 * SettingsStore bound to the Robolectric application before each test. The refresh, check and
 * download calls run inside runBlocking. The download test collects AppUpdate.state in an
 * unconfined scope so it records the Downloading percentages it sees, then reads the install
 * intent Robolectric captured from the application.
 */
package com.example.myapplication1.data

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.StandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DistributorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        StandIn.start()
        SettingsStore.bind(app)
    }

    @Test
    fun refreshFillsMessagesAndChannel() = runBlocking {
        // Both refreshes complete before the assertions, so their flows already hold the fetched
        // values.
        MessageBoard.refresh()
        DistributorChannel.refresh()
        assertEquals("Welcome to Mood TV.", MessageBoard.messages.value.first())
        val channel = DistributorChannel.channel.value!!
        assertEquals("Distributor Channel" to 8, channel.title to channel.seconds)
        assertEquals("${StandIn.url}/distributor/slides/3.png", channel.slides.last())
    }

    @Test
    fun newerVersionIsAnnouncedUnlessSkipped() = runBlocking {
        assertTrue(AppUpdate.offered)
        AppUpdate.check()
        assertEquals(AppUpdate.State.Ready("1.0.27", 27, "Faster guide loading.\nFixes for downloads."), AppUpdate.state.value)
        assertTrue(AppUpdate.announce.value)
        // Skipping version 27 and stopping the current announcement means the next check sees the
        // same build and leaves announce false.
        SettingsStore.skipUpdate(27)
        AppUpdate.stopAnnouncing()
        AppUpdate.check()
        assertFalse(AppUpdate.announce.value)
    }

    @Test
    fun downloadReportsProgressThenHandsThePackageToTheInstaller() = runBlocking {
        AppUpdate.check()
        val seen = mutableListOf<Int>()
        // With Dispatchers.Unconfined the collector starts at once in the calling thread, before
        // download begins.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { AppUpdate.state.collect { (it as? AppUpdate.State.Downloading)?.let { d -> seen += d.percent } } }
        assertTrue(AppUpdate.download(app))
        assertFalse(AppUpdate.download(app))   // one download at a time
        withTimeout(10_000) { AppUpdate.state.first { it is AppUpdate.State.Ready } }
        watch.cancel()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Progress starts at -1 and ends at 100, and the sorted comparison shows it never goes
        // down. A finished download also clears announce.
        assertEquals(-1, seen.first())
        assertEquals(100, seen.last())
        assertEquals(seen.sorted(), seen)
        assertFalse(AppUpdate.announce.value)
    }
}
