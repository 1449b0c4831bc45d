package com.example.myapplication1.ui.downloads

import android.app.Application
import android.os.Environment
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.R
import com.example.myapplication1.data.DownloadCenter
import com.example.myapplication1.data.DownloadRequest
import com.example.myapplication1.data.DownloadState
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.ui.player.PlaybackControls.Companion.ltr
import com.example.myapplication1.ui.theme.MoodTvTheme
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/** The Downloads tab over DownloadCenter, with the stand-in serving the files. */
@RunWith(RobolectricTestRunner::class)
class DownloadsRouteTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val center = DownloadCenter.shared
    private fun text(id: Int, vararg args: Any) = SettingsStore.text(id, *args)
    private fun waitFor(ok: () -> Boolean) = compose.waitUntil(15_000, ok)

    @Before
    fun bind() {
        SettingsStore.bind(context)
        center.bind(context)
    }

    @Test
    fun aDownloadRunsPausesResumesFromWhereItStoppedPlaysAndIsDeletedAfterAsking() {
        // 2 GiB free on the download volume.
        ShadowStatFs.registerStats(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), 1 shl 20, 1 shl 19, 1 shl 19)
        var played: PlaybackRequest? = null
        compose.setContent { MoodTvTheme { DownloadsRoute(onPlay = { _, request -> played = request }) } }
        // What a title's download button does.
        center.toggle(DownloadRequest("p@vod-201", "Iron Tide", "2021", "$slow/movie/demo/demo123/201.mkv"))
        // "21% · 0 MB of 0 MB"
        waitFor { compose.onAllNodesWithText("% · ", substring = true).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription(text(R.string.pause_download)).performClick()
        Thread.sleep(600) // the copy stops within one read; a late progress note must not undo the pause
        val part = center.library.value.single()
        assertTrue("${part.state}", part.state is DownloadState.Paused)
        assertTrue(part.file.length() in 1 until 256 * 1024)
        compose.onNodeWithText(text(R.string.download_paused_so_far, ltr("0 MB"))).assertExists()
        // Marks the part file: a resume that starts over would overwrite the mark.
        RandomAccessFile(part.file, "rw").use { it.write(7) }

        compose.onNodeWithContentDescription(text(R.string.resume_download)).performClick()
        // Paused and resumed at once, while the old copy still waits on a read: the new copy must
        // not append until the old one has ended.
        waitFor { part.file.length() >= 96 * 1024 }
        compose.onNodeWithContentDescription(text(R.string.pause_download)).performClick()
        compose.onNodeWithContentDescription(text(R.string.resume_download)).performClick()
        waitFor { center.stateOf("p@vod-201") == DownloadState.Downloaded }
        val file = center.fileFor("p@vod-201")!!
        assertEquals(256L * 1024, file.length())
        assertEquals(7, file.readBytes()[0].toInt())
        compose.onNodeWithText(text(R.string.downloads_summary, 1, ltr("0 MB"), ltr("2.0 GB"))).assertExists()

        compose.onNodeWithText("Iron Tide", substring = true).performClick()
        assertEquals(file.path, played!!.localFile)

        compose.onNodeWithContentDescription(text(R.string.delete_download)).performClick()
        compose.onNodeWithText(text(R.string.delete_download_question, "Iron Tide")).assertExists()
        compose.onNodeWithText(text(R.string.action_delete)).performClick()
        compose.onNodeWithText(text(R.string.downloads_empty)).assertExists()
        assertFalse(file.exists())
    }

    companion object {
        /** A second stand-in that pauses after every 16 KiB, so a download can be caught running. */
        private val slow: String by lazy {
            val process = ProcessBuilder("python3", "stubs/stand_in.py", "--port", "0", "--throttle-ms", "150", "--quiet").start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().substringAfterLast(' ')
        }
    }
}
