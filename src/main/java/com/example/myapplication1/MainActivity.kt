package com.example.myapplication1

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade
import com.example.myapplication1.data.AppLock
import com.example.myapplication1.data.DownloadCenter
import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.MyListStore
import com.example.myapplication1.data.Network
import com.example.myapplication1.data.ParentalControls
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.ProfileStore
import com.example.myapplication1.data.ResumeStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.StreamCache
import com.example.myapplication1.data.license.LicenseGate
import com.example.myapplication1.data.license.LicenseState
import com.example.myapplication1.data.xtream.XtreamStore
import com.example.myapplication1.ui.AppLocale
import com.example.myapplication1.ui.MoodApp
import com.example.myapplication1.ui.catalog.LandingChannel
import com.example.myapplication1.ui.components.UpdatePrompt
import com.example.myapplication1.ui.components.touchActivatesControls
import com.example.myapplication1.ui.license.LicenseLockScreen
import com.example.myapplication1.ui.settings.AppLockPrompt
import com.example.myapplication1.ui.settings.ParentalPrompt
import com.example.myapplication1.ui.signin.SignInRoute
import com.example.myapplication1.ui.theme.MoodTvTheme
import java.util.Locale
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import android.app.Activity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {

    private fun text(id: Int): String = SettingsStore.text(id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        useSharedImageCache()
        // Bind the persistence stores once, up front — every screen observes their state.
        ProfileStore.bind(this)
        XtreamStore.bind(this)
        // The credentials and expiry are read once here, after XtreamStore.bind; later account
        // changes are not passed through this call.
        val account = XtreamStore.credentials.value
        PlaylistStore.bind(this, account, XtreamStore.account.value?.expiresAtSeconds)
        LibraryStore.bind(this)
        ResumeStore.bind(this)
        MyListStore.shared.bind(this)
        DownloadCenter.shared.bind(this)
        SettingsStore.bind(this)
        // openLastChannel below consults ParentalControls, so this bind has to stay ahead of it.
        ParentalControls.bind(this)             // after profiles
        AppLock.arm()
        StreamCache.bind(this)
        Network.bind(this)
        LicenseGate.bind(this)
        confirmExitOnBack()
        startOnWakeUp()
        // savedInstanceState is null only on a fresh launch, so a configuration-change recreation
        // never reopens playback.
        openLastChannel(coldStart = savedInstanceState == null)

        // Compose fills the whole window, so a window background would only be painted over.
        window.setBackgroundDrawable(null)

        hideSystemBars()

        setContent {
            AppLocale {
            MoodTvTheme {
                val license by LicenseGate.state.collectAsStateWithLifecycle()
                Box(
                    Modifier.fillMaxSize().touchActivatesControls(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Fail closed: only an explicit Allowed mounts the app. While the policy
                    // is being checked nothing is shown, and a blocked state shows the lock.
                    when (val state = license) {
                        // Checking renders nothing at all, not even a placeholder.
                        LicenseState.Checking -> Unit
                        is LicenseState.Blocked -> LicenseLockScreen(
                            reason = state.reason,
                            modifier = Modifier.fillMaxSize(),
                            onRetry = LicenseGate::recheck,
                        )
                        is LicenseState.Allowed -> AppContent()
                    }
                }
            }
            }
        }
    }

    @Composable
    internal fun AppContent() {
        val playlists by PlaylistStore.playlists.collectAsStateWithLifecycle()
        // One complete playlist is enough to show the app; with none, the sign-in route is shown.
        val hasPlayable = playlists.any { it.isComplete }
        val modifier = Modifier.fillMaxSize()
        if (hasPlayable) {
            Box(modifier, contentAlignment = Alignment.TopStart) {
                MoodApp(
                    modifier = modifier,
                    onPlay = { request: PlaybackRequest ->
                        AppLock.ownScreenInFront = true
                        PlaybackActivity.start(this@MainActivity, request)
                    },
                    onOpenExternally = ::openExternally,
                    onOpenTrailer = ::openTrailer,
                )
                UpdatePrompt()
                ParentalPrompt()
            }
        } else {
            SignInRoute(modifier)
        }
        // This sits outside the branch, so the lock prompt can appear over sign-in as well as the
        // app.
        AppLockPrompt(::finish)
    }

    /**
     * Hand a stream to an installed player. ACTION_VIEW carries an explicit video
     * MIME so only video players show up; the chooser title carries a warning.
     */
    private fun openExternally(url: String) {
        val uri = webUri(url) ?: return
        val play = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "video/*")
        // The chooser is shown on every call, so no default player bypasses the warning title.
        val chooser = Intent.createChooser(play, text(R.string.open_with_warning))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        start(chooser, text(R.string.no_video_player))
    }

    /** Opens a trailer URL in whatever app handles it; toasts when nothing does. */
    private fun openTrailer(url: String) {
        val uri = webUri(url) ?: return
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        start(intent, text(R.string.no_youtube))
    }

    /** Only http(s) URLs ever reach a handler — never `javascript:`/`file:`/app schemes.
     *  The scheme comparison is locale-explicit. */
    private fun webUri(url: String): Uri? {
        // A missing or relative scheme yields a null scheme, which is not in the set, so null is
        // returned.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return uri.takeIf { scheme in setOf("http", "https") }
    }

    /** Launch an external handoff, toasting [missing] when nothing can handle the
     *  intent — a silent no-op reads as "the button is broken". */
    private fun start(intent: Intent, missing: String) {
        // startActivity throws when no activity handles the intent. Any failure here shows the
        // toast.
        runCatching { startActivity(intent) }.onFailure {
            Toast.makeText(this, missing, Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // We are visibly in front again.
        AppLock.ownScreenInFront = false
    }

    /** Stopped means another component came to the foreground or we are not visible —
     *  arm the app lock. */
    override fun onStop() {
        super.onStop()
        AppLock.arm()
    }

    /**
     * Press-to-exit: the first BACK shows a confirmation toast, a second one within
     * [EXIT_WINDOW_MILLIS] leaves the app. The feature follows the "confirm exit"
     * setting live, so with it off BACK exits immediately.
     */
    private fun confirmExitOnBack() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // This starts at 0, so the first press is always outside the window and only asks.
            private var askedAt = 0L

            /**
             * The callback is disabled so the re-dispatch skips it and reaches the default back
             * handling, which leaves the activity. It is enabled again for a root activity that was
             * only moved to the back.
             */
            fun leave() {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }

            override fun handleOnBackPressed() {
                if (!SettingsStore.settings.value.confirmExit) {
                    leave()
                    return
                }
                val now = System.currentTimeMillis()
                if (now - askedAt < EXIT_WINDOW_MILLIS) {
                    leave()
                    // Back in front, Back asks again.
                    askedAt = 0L
                } else {
                    askedAt = now
                    Toast.makeText(this@MainActivity, text(R.string.press_back_again), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * On a cold start with the "last channel on start" setting on, the last channel
     * opens right away if parental controls allow it.
     */
    private fun openLastChannel(coldStart: Boolean) {
        if (!coldStart || !SettingsStore.settings.value.lastChannelOnStart) return
        val request = SettingsStore.lastChannel() ?: return
        // Playback is refused silently when the channel is blocked; the app opens normally
        // instead.
        if (!ParentalControls.allowsChannel(request)) return
        LandingChannel.request = request
        AppLock.ownScreenInFront = true
        PlaybackActivity.start(this, request)
    }

    /** Brings the app back to the front when the screen comes on. */
    private fun startOnWakeUp() {
        // Once per process: a recreated activity would register another receiver.
        if (wakeReceiverSet) return
        wakeReceiverSet = true
        // SCREEN_ON is only delivered to receivers registered at runtime, not to ones declared in
        // the manifest.
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Follows the "start on wake" setting live.
                if (!SettingsStore.settings.value.autoStartOnWake) return
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                )
            }
        }
        // The receiver is registered on the application context, so it outlives this activity
        // instance.
        ContextCompat.registerReceiver(
            applicationContext,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars can come back on touch; re-hide them whenever focus returns.
        if (hasFocus) hideSystemBars()
    }

    companion object {
        const val EXIT_WINDOW_MILLIS = 3000L
        /** HTTP 429 Too Many Requests. */
        const val TOO_MANY_REQUESTS = 429
        /** Memory cache size of the shared image loader. */
        const val ARTWORK_MEMORY_BYTES = 40L shl 20
        /** Crossfade a fetched image in instead of popping it. */
        const val CROSSFADE_MILLIS = 180

        /** Bounded retry with exponential backoff for artwork fetches. */
        const val ARTWORK_RETRIES = 2
        /**
         * The delay doubles per retry. With ARTWORK_RETRIES = 2 the cap is never reached (600,
         * 1200); a third retry would wait 2000 ms instead of 2400.
         */
        const val ARTWORK_RETRY_MS = 600L
        const val ARTWORK_RETRY_CAP_MS = 2_000L

        /** Concurrency caps for the artwork image loader; the per-host cap keeps one
         *  slow origin from taking every slot. */
        const val ARTWORK_PARALLELISM = 24
        /**
         * Up to 8 of the 24 slots can go to one host at a time.
         */
        const val ARTWORK_PER_HOST = 8

        /** App-wide artwork client, built lazily on the first network fetch. */
        @Volatile var artworkClient: OkHttpClient? = null
        @Volatile private var imageLoaderSet = false
        @Volatile private var wakeReceiverSet = false

        fun useSharedImageCache() {
            // A recreated activity calls this again in onCreate; the flag makes later calls return
            // without touching the singleton loader.
            if (imageLoaderSet) return
            imageLoaderSet = true
            SingletonImageLoader.setSafe { ctx ->
                ImageLoader.Builder(ctx)
                    .memoryCache {
                        // 40L shl 20 is 40 × 1,048,576 = 41,943,040 bytes.
                        MemoryCache.Builder()
                            .maxSizeBytes(ARTWORK_MEMORY_BYTES)
                            .build()
                    }
                    .components {
                        // Lazy: built on the first network fetch, off this thread.
                        add(OkHttpNetworkFetcherFactory(callFactory = { artworkHttpClient() }), coil3.Uri::class)
                    }
                    .crossfade(CROSSFADE_MILLIS)
                    .build()
            }
        }

        private fun artworkHttpClient(): OkHttpClient =
            artworkClient ?: Dispatcher()
                .apply {
                    maxRequests = ARTWORK_PARALLELISM
                    maxRequestsPerHost = ARTWORK_PER_HOST
                }
                .let { dispatcher ->
                    OkHttpClient.Builder()
                        .dispatcher(dispatcher)
                        .addInterceptor(object : Interceptor {
                            // Retries a rate-limited fetch with capped exponential backoff.
                            override fun intercept(chain: Interceptor.Chain): Response {
                                // The transient-error interceptor below is added second, so it
                                // runs inside this one. Each attempt here can itself retry 5xx,
                                // giving up to 3 × 3 = 9 network calls for one image.
                                var response = chain.proceed(chain.request())
                                var delayMs = ARTWORK_RETRY_MS
                                repeat(ARTWORK_RETRIES) {
                                    if (response.code != TOO_MANY_REQUESTS) return response
                                    // The previous response is closed before proceeding again,
                                    // which releases its connection.
                                    response.close()
                                    // This blocks the dispatcher thread running the call. With two
                                    // retries the waits are 600 ms, then 1200 ms.
                                    Thread.sleep(delayMs)
                                    delayMs = (delayMs * 2).coerceAtMost(ARTWORK_RETRY_CAP_MS)
                                    response = chain.proceed(chain.request())
                                }
                                // After the last retry, the final response is returned as it is,
                                // even if it is still 429.
                                return response
                            }
                        })
                        .addInterceptor(object : Interceptor {
                            // Retries a transient server error with capped exponential backoff.
                            override fun intercept(chain: Interceptor.Chain): Response {
                                var response = chain.proceed(chain.request())
                                var delayMs = ARTWORK_RETRY_MS
                                repeat(ARTWORK_RETRIES) {
                                    // Any code outside 500..599, including 429 and 4xx, is
                                    // returned immediately without a retry.
                                    if (response.code !in 500..599) return response
                                    response.close()
                                    Thread.sleep(delayMs)
                                    delayMs = (delayMs * 2).coerceAtMost(ARTWORK_RETRY_CAP_MS)
                                    response = chain.proceed(chain.request())
                                }
                                return response
                            }
                        })
                        .build()
                }
                .also { artworkClient = it }
    }
}

fun Activity.hideSystemBars() {
    WindowInsetsControllerCompat(window, window.decorView).apply {
        // A swipe brings the bars back briefly; afterwards they hide again by themselves.
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.systemBars())
    }
}
