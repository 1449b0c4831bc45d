/*
 * Plays a single stream full-screen. A caller packs a PlaybackRequest into intent extras through
 * start, and onCreate reads them back, rebuilds the request and hands it to PlayerScreen. Channel
 * switching goes through the shared PlaybackQueue, whose tune, open and all functions are passed
 * to the screen as callbacks. Leaving goes through leave, which may record a live channel in
 * LandingChannel and starts MainActivity when this activity is the task root.
 */
package com.example.myapplication1

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import com.example.myapplication1.data.PlaybackQueue
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.ResumeStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.ui.AppLocale
import com.example.myapplication1.ui.catalog.LandingChannel
import com.example.myapplication1.ui.player.PlayerScreen
import com.example.myapplication1.ui.theme.MoodTvTheme

class PlaybackActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()
        ResumeStore.bind(this)
        MainActivity.useSharedImageCache()

        // Without a URL there is nothing to play, so the activity closes before any content is
        // set.
        val url = intent.getStringExtra(EXTRA_URL)
        if (url.isNullOrBlank()) {
            finish()
            return
        }
        // The integer extras use -1 to mean absent, matching start. A stream id of 0 is kept, but
        // a channel number of 0 becomes null because only positive numbers pass.
        val request = PlaybackRequest(
            title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
            subtitle = intent.getStringExtra(EXTRA_SUBTITLE).orEmpty(),
            url = url,
            fallbackUrl = intent.getStringExtra(EXTRA_FALLBACK_URL),
            isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false),
            streamId = intent.getIntExtra(EXTRA_STREAM_ID, -1).takeIf { it >= 0 },
            logoUrl = intent.getStringExtra(EXTRA_LOGO_URL),
            channelNumber = intent.getIntExtra(EXTRA_CHANNEL_NUMBER, -1).takeIf { it > 0 },
            group = intent.getStringExtra(EXTRA_GROUP),
            localFile = intent.getStringExtra(EXTRA_LOCAL_FILE)
        )

        setContent {
            AppLocale {
                MoodTvTheme {
                    PlayerScreen(
                        request = request,
                        onTune = remember { PlaybackQueue::tune },
                        onOpenAndTune = remember {
                            { siblings, item ->
                                PlaybackQueue.open(siblings, item)
                                // This runs after open, so index 0 refers to the queue just built
                                // from siblings.
                                PlaybackQueue.tune(0)
                            }
                        },
                        queue = remember { PlaybackQueue::all },
                        onLeave = remember(this, request, savedInstanceState) {
                            { leave(request, savedInstanceState != null) }
                        }
                    )
                }
            }
        }
    }

    /**
     * The restored flag is true when savedInstanceState was non-null, meaning the activity was
     * recreated rather than freshly launched.
     */
    private fun leave(request: PlaybackRequest, restored: Boolean) {
        // For live playback a landing channel is recorded in three cases: after a restore, when
        // one is already set, or when nothing sits below this activity in the task. The saved last
        // channel takes precedence over this request.
        if (request.isLive && (restored || LandingChannel.request != null || isTaskRoot)) {
            LandingChannel.request = SettingsStore.lastChannel() ?: request
        }
        // As task root, finishing alone would leave the app, so MainActivity is started first.
        if (isTaskRoot) startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * The bars are hidden again each time focus returns, in case they reappeared while focus was
     * away.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    companion object {
        /**
         * These keys are shared by start and onCreate, so both sides must use the same names.
         */
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SUBTITLE = "subtitle"
        private const val EXTRA_URL = "url"
        private const val EXTRA_FALLBACK_URL = "fallback_url"
        private const val EXTRA_IS_LIVE = "is_live"
        private const val EXTRA_STREAM_ID = "stream_id"
        private const val EXTRA_LOGO_URL = "logo_url"
        private const val EXTRA_CHANNEL_NUMBER = "channel_number"
        private const val EXTRA_GROUP = "group"
        private const val EXTRA_LOCAL_FILE = "local_file"

        /**
         * Absent integers are written as -1, which onCreate turns back into null. Null title and
         * subtitle come back as empty strings through orEmpty.
         */
        fun start(context: Context, request: PlaybackRequest) {
            context.startActivity(
                Intent(context, PlaybackActivity::class.java)
                    .putExtra(EXTRA_URL, request.url)
                    .putExtra(EXTRA_TITLE, request.title)
                    .putExtra(EXTRA_SUBTITLE, request.subtitle)
                    .putExtra(EXTRA_FALLBACK_URL, request.fallbackUrl)
                    .putExtra(EXTRA_IS_LIVE, request.isLive)
                    .putExtra(EXTRA_STREAM_ID, request.streamId ?: -1)
                    .putExtra(EXTRA_LOGO_URL, request.logoUrl)
                    .putExtra(EXTRA_CHANNEL_NUMBER, request.channelNumber ?: -1)
                    .putExtra(EXTRA_GROUP, request.group)
                    .putExtra(EXTRA_LOCAL_FILE, request.localFile)
            )
        }
    }
}
