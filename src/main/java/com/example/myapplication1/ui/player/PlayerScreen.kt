/*
 * Plays one queue entry full screen on ExoPlayer or libVLC and draws the transport, pickers,
 * episode strip and channel browser over it. PlayerScreen holds every piece of playback and
 * overlay state as remembered State objects and passes them to top-level functions such as tune,
 * play, seekTo, arrow and back, which change them; the key handler, the tap handler, the touch
 * lambda and BackHandler all route into these same functions. The engine composable is chosen by
 * engineState and rebuilt inside a key block whenever the engine, the URL played or the HLS flag
 * changes, so each failure step in onFatalError starts a fresh player. The surfaces report back
 * through callbacks: progress every tick, format, track controls, buffering and fatal errors. A
 * seek moves the bar at once and sends a new SeekRequest that the surface applies, while
 * onProgress holds the bar until the engine arrives.
 */
package com.example.myapplication1.ui.player

import android.net.Uri
import android.os.SystemClock
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material.icons.outlined.ViewList
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.EpgEntry
import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.ResumeStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.TunedChannel
import com.example.myapplication1.data.playbackRequest
import com.example.myapplication1.ui.components.onTouchTap
import com.example.myapplication1.ui.settings.ConfirmDialog
import com.example.myapplication1.ui.theme.MoodColors
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import androidx.media3.common.MediaItem as ExoItem

/** The transport hides itself after this long without input. */
private const val HideControlsMs = 5_000L

/** How often the playing engine is asked for its position, buffer and frames. */
private const val TickMs = 500L

/** The next-up prompt shows over this last stretch of an episode. */
private const val NextUpLeadMs = 30_000L

/** How far one auto-repeat step of a held arrow moves the scrub position. */
private const val ScrubStepMs = 10_000L

/** A seek counts as done once the engine reports a position this close to its target... */
private const val SeekSettleMs = 1_500L

/** ...or after this many ticks, so a seek the engine never reaches cannot freeze the bar. */
private const val SeekWaitTicks = 6

/** Reduced keeps the picture's shape at this share of the screen. */
private const val ReducedScale = 0.8f

/**
 * Full-screen player for [request].
 *
 * Plays with media3's ExoPlayer first. When ExoPlayer fails it retries an unrecognised stream as
 * HLS, then the request's other container ([PlaybackRequest.fallbackUrl]), then libVLC
 * ([PlaybackEngine.Vlc]); only when that fails too is the stream reported as failed.
 *
 * @param onTune moves through the queue ([queue]) by a delta and reports where that is; 0 reports
 * the entry on screen.
 * @param onOpenAndTune makes a channel list the queue with one of its channels on screen, from the
 * channel browser.
 * @param onLeave leaves the player.
 */
@Composable
fun PlayerScreen(
    request: PlaybackRequest,
    onTune: (Int) -> TunedChannel?,
    onOpenAndTune: (List<MediaItem>, MediaItem) -> TunedChannel?,
    queue: () -> List<PlaybackRequest>,
    onLeave: () -> Unit,
) {
    // What plays.
    val currentState = remember { mutableStateOf(request) }
    // onTune(0) only reports the entry on screen; when it returns null a one-entry run is built
    // from the request itself.
    val channelState = remember { mutableStateOf(onTune(0) ?: TunedChannel(request, 1, 1)) }
    // Kept apart from current.url because the resume save, the health monitor and the next-up
    // reset key on it; play() updates both together.
    val urlState = remember { mutableStateOf(request.url) }
    // The fallback chain's position: which engine, whether the fallback URL plays, and whether
    // ExoPlayer is told the stream is HLS. All three feed the key around the surface, directly or
    // through playUrl.
    val engineState = remember { mutableStateOf(PlaybackEngine.ExoPlayer) }
    val fellBackState = remember { mutableStateOf(false) }
    val asHlsState = remember { mutableStateOf(false) }
    // Set only once libVLC has failed too; it hides the spinner and shows the failure text until
    // play() clears it for the next entry.
    val failedState = remember { mutableStateOf(false) }
    // Filled by ExoSurface's callbacks; play() resets the format for each new entry.
    val formatState = remember { mutableStateOf(StreamFormat()) }
    val controlsState = remember { mutableStateOf(PlaybackControls()) }
    val aspectRatioState = remember { mutableStateOf(AspectMode.Normal) }
    // Every entry starts playing; play() sets it true again on each switch.
    val playingState = remember { mutableStateOf(true) }
    val bufferingState = remember { mutableStateOf(false) }
    // Where it is: on demand the bar starts at the resume point.
    val positionMsState = remember {
        // A live stream has no position to resume, so it starts at 0; on demand the bar starts at
        // the point ResumeStore keeps for this URL, and the first surface starts there through
        // startMs.
        mutableLongStateOf(if (request.isLive) 0L else ResumeStore.positionFor(request.url))
    }
    val durationMsState = remember { mutableLongStateOf(0L) }
    // Null when no seek is pending; otherwise onProgress keeps the bar on this target until the
    // engine reaches it or seekWaitTicks runs out.
    val seekTargetMsState = remember { mutableStateOf<Long?>(null) }
    val seekWaitTicksState = remember { mutableIntStateOf(0) }
    // A negative toMs means no seek, and the surfaces skip it; each real seek stores a new
    // SeekRequest so their seek effects run again.
    val seekRequestState = remember { mutableStateOf(SeekRequest(-1L)) }
    // 0 when no arrow is held, else the held direction (-1 or 1); while nonzero the bar shows
    // scrubMs instead of the engine's position.
    val holdDirState = remember { mutableIntStateOf(0) }
    val scrubMsState = remember { mutableLongStateOf(0L) }
    // What is shown over it.
    val controlsVisibleState = remember { mutableStateOf(true) }
    // A counter rather than a time: every input increments it, and because the hide effect is
    // keyed on it, the five-second wait starts over.
    val lastInputState = remember { mutableIntStateOf(0) }
    val zoneState = remember { mutableStateOf(PlayerZone.Buttons) }
    val buttonState = remember { mutableStateOf(PlayerButton.PlayPause) }
    // Set by the key handler; while true the BackHandler below does nothing, so one Back press is
    // not handled twice.
    val backOnKeyDownState = remember { mutableStateOf(false) }
    val confirmingExitState = remember { mutableStateOf(false) }
    // Whether playback was running when the exit question paused it, so cancelling the question
    // restores only what was there.
    val resumeAfterAskState = remember { mutableStateOf(false) }
    val quickBarState = remember { mutableStateOf(false) }
    val quickItemState = remember { mutableStateOf(QuickItem.Video) }
    // The quick item whose picker is open, or null; pickIndex is the highlighted row in that
    // picker.
    val pickingState = remember { mutableStateOf<QuickItem?>(null) }
    val pickIndexState = remember { mutableIntStateOf(0) }
    val episodesOpenState = remember { mutableStateOf(false) }
    val episodeIndexState = remember { mutableIntStateOf(0) }
    val nextUpDismissedState = remember { mutableStateOf(false) }
    val browsingState = remember { mutableStateOf(false) }
    val browserColumnState = remember { mutableStateOf(BrowserColumn.Channels) }
    // Whether openBrowser found the playing channel in the line-up; false lets the line-up effect
    // below place the browser again when the list arrives.
    val browserPlacedState = remember { mutableStateOf(false) }
    val lineUpState = remember { mutableStateOf<List<CatalogCategory>>(emptyList()) }
    val categoryIndexState = remember { mutableIntStateOf(0) }
    val channelIndexState = remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }

    val current by currentState
    val channel by channelState
    val url by urlState
    val engine by engineState
    val fellBack by fellBackState
    val asHls by asHlsState
    val positionMs by positionMsState
    val durationMs by durationMsState
    // Refreshed each second by the health loop and passed to the channel browser with the guides.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var diagnosis by remember { mutableStateOf(Diagnosis.Healthy) }

    // Episodes step through a closed run; live channels through the channel list.
    val steppingEpisodes = !current.isLive && !channel.alone
    val hasPrevEpisode = steppingEpisodes && channel.number > 1
    val hasNextEpisode = steppingEpisodes && channel.number < channel.total
    // The prompt shows in the last 30 s once the duration is known: with a duration of 2,700,000
    // ms and the bar at 2,680,000 ms, 20,000 ms remain and it shows. Without the durationMs check
    // an unknown duration of 0 would show it at once, since 0 minus 0 is under 30,000.
    val nextUp = hasNextEpisode && !nextUpDismissedState.value && durationMs > 0L &&
        durationMs - positionMs <= NextUpLeadMs
    // Outside a run the episode buttons are dropped from the list itself, so arrow moves along
    // this list never land on them.
    val buttons = remember(steppingEpisodes) {
        PlayerButton.entries.filter {
            steppingEpisodes || (it != PlayerButton.PrevEpisode && it != PlayerButton.NextEpisode)
        }
    }
    // Rebuilt each composition because stringResource must be read in composition; choicesOf uses
    // it to label the aspect choices.
    val aspectNames = AspectMode.entries.associateWith { stringResource(it.label) }

    // A one-argument local wrapper; the call inside resolves to the top-level tune, which takes
    // every state it resets.
    fun tune(dir: Int) = tune(
        onTune, urlState, currentState, positionMsState, durationMsState, channelState, engineState,
        fellBackState, asHlsState, failedState, formatState, seekTargetMsState, seekWaitTicksState,
        seekRequestState, holdDirState, playingState, controlsVisibleState, lastInputState, dir,
    )

    // Not remembered: nextUp and the step flags are plain Booleans passed by value, so the handler
    // is rebuilt each composition to see the current ones.
    val keyHandler = PlayerScreenKeyHandler(
        queue, nextUp, onOpenAndTune, hasPrevEpisode, hasNextEpisode, steppingEpisodes,
        holdDirState, scrubMsState, durationMsState, positionMsState, seekTargetMsState, seekWaitTicksState,
        seekRequestState, controlsVisibleState, lastInputState, backOnKeyDownState, confirmingExitState,
        onLeave, resumeAfterAskState, playingState, focusRequester, pickingState, episodesOpenState,
        quickBarState, browsingState, nextUpDismissedState, zoneState, currentState, controlsState, aspectNames,
        aspectRatioState, pickIndexState, episodeIndexState, channelState, onTune, urlState, engineState,
        fellBackState, asHlsState, failedState, formatState, quickItemState, lineUpState, categoryIndexState,
        browserColumnState, channelIndexState, browserPlacedState, buttonState, buttons,
    )
    // Given only State objects, which keep their identity, so one remembered instance stays
    // current.
    val tapHandler = remember {
        PlayerTapHandler(pickingState, quickBarState, browsingState, controlsVisibleState, zoneState, lastInputState)
    }
    // Holds State objects and onTune only, so one instance serves the screen's life.
    val pickEpisode = remember {
        PlayEpisodeAction(
            episodesOpenState, channelState, onTune, urlState, currentState, positionMsState, durationMsState,
            engineState, fellBackState, asHlsState, failedState, formatState, seekTargetMsState,
            seekWaitTicksState, seekRequestState, holdDirState, playingState, controlsVisibleState,
            lastInputState,
        )
    }
    // Plays a browsed channel; the browser calls it with the channel's index in the open category.
    val pick: (Int) -> Unit = { index ->
        pickChannel(
            onOpenAndTune, lineUpState, categoryIndexState, channelIndexState, currentState, browsingState,
            positionMsState, urlState, durationMsState, channelState, engineState, fellBackState, asHlsState,
            failedState, formatState, seekTargetMsState, seekWaitTicksState, seekRequestState, holdDirState,
            playingState, controlsVisibleState, lastInputState, index,
        )
    }
    // Touches reuse the key paths: Rewind and Forward go through seekBy so quick taps add up,
    // Restart seeks to 0, and the channel and episode arrows tune one step.
    val touch: (PlayerTouch) -> Unit = { target ->
        when (target) {
            PlayerTouch.PlayPause -> playingState.value = !playingState.value
            PlayerTouch.Rewind ->
                seekBy(positionMsState, durationMsState, seekTargetMsState, seekWaitTicksState, seekRequestState, -10_000L)
            PlayerTouch.Forward ->
                seekBy(positionMsState, durationMsState, seekTargetMsState, seekWaitTicksState, seekRequestState, 10_000L)
            PlayerTouch.PrevEpisode, PlayerTouch.PrevChannel -> tune(-1)
            PlayerTouch.NextEpisode, PlayerTouch.NextChannel -> tune(1)
            PlayerTouch.Restart ->
                seekTo(durationMsState, positionMsState, seekTargetMsState, seekWaitTicksState, seekRequestState, 0L)
            PlayerTouch.Browse -> openBrowser(
                controlsVisibleState, browserColumnState, currentState, lineUpState, categoryIndexState,
                channelIndexState, browserPlacedState, browsingState,
            )
            PlayerTouch.Settings -> {
                quickBarState.value = true
                quickItemState.value = QuickItem.Video
            }
            PlayerTouch.Episodes ->
                openEpisodes(channelState, episodeIndexState, episodesOpenState, controlsVisibleState)
        }
        if (target != PlayerTouch.Browse && target != PlayerTouch.Episodes) {
            // Browse and Episodes are left out because their openers hide the transport; every
            // other touch shows it and restarts the hide wait.
            controlsVisibleState.showControls(lastInputState)
        }
    }
    // An episode that ends goes on to the next one; a movie that ends leaves the player. A live
    // stream has no end to act on.
    val ended = rememberUpdatedState<() -> Unit> {
        // The surfaces hold this State and read its value when the stream ends, so the latest
        // lambda runs, with the hasNextEpisode of that moment rather than the one from when the
        // surface was composed.
        if (hasNextEpisode) tune(1) else if (!currentState.value.isLive) onLeave()
    }
    // Each failure moves one step down the engines; past the last the stream counts as failed.
    val onFatalError: (PlaybackException?) -> Unit = { error ->
        val request = currentState.value
        when {
            // Step one, only on ExoPlayer and once per stream: a container ExoPlayer cannot parse,
            // on a URL not ending in .m3u8, is retried as HLS. Such a stream then walks this
            // retry, the fallback URL if there is one, libVLC, and finally failed, each with a new
            // player.
            engineState.value == PlaybackEngine.ExoPlayer && !asHlsState.value &&
                error?.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED &&
                !request.url.endsWith(".m3u8") -> asHlsState.value = true
            // Step two: the request's other container, unless a downloaded file plays, since
            // playUrl prefers the local file over any fallback.
            engineState.value == PlaybackEngine.ExoPlayer && !fellBackState.value &&
                request.fallbackUrl != null && request.localFile == null -> {
                fellBackState.value = true
                // The HLS flag belonged to the first URL; the fallback is opened by its own type.
                asHlsState.value = false
            }
            // Step three for any other ExoPlayer failure: libVLC on the primary URL, because
            // playUrl only picks the fallback while fellBack is true.
            engineState.value == PlaybackEngine.ExoPlayer -> {
                engineState.value = PlaybackEngine.Vlc
                fellBackState.value = false
                asHlsState.value = false
            }
            else -> failedState.value = true
        }
    }
    // A pending seek keeps the bar at its target until the engine gets there. Live streams have no
    // position to keep, so nothing is written for them and nothing is saved on leaving.
    val onProgress: (Long, Long) -> Unit = { pos, dur ->
        if (!currentState.value.isLive) {
            // A duration of 0, which ExoPlayer's unknown duration becomes, leaves the last known
            // one in place.
            if (dur > 0L) durationMsState.longValue = dur
            val target = seekTargetMsState.value
            // With no seek pending the bar simply follows the engine.
            if (target == null) {
                positionMsState.longValue = pos
            } else if (abs(pos - target) < SeekSettleMs || ++seekWaitTicksState.intValue >= SeekWaitTicks) {
                seekTargetMsState.value = null
                positionMsState.longValue = pos
            }
        }
    }

    // The resume point is saved when the player leaves, for whatever plays last.
    DisposableEffect(Unit) { ResumeSaveDisposable(urlState, positionMsState, durationMsState) }
    // The Box must hold focus for its onKeyEvent to receive the remote's keys.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // The transport hides after a quiet spell; every input restarts the wait. It stays while paused.
    LaunchedEffect(lastInputState.intValue, controlsVisibleState.value, playingState.value) {
        // Any change to the input count, visibility or play state cancels the pending delay. An
        // input at second 0 hides the transport at second 5 unless another comes first; paused,
        // nothing hides it. Hiding also resets the zone so the next show starts on the buttons.
        if (controlsVisibleState.value && playingState.value) {
            delay(HideControlsMs)
            controlsVisibleState.value = false
            zoneState.value = PlayerZone.Buttons
        }
    }
    // A new entry clears an earlier dismissal so its own prompt can appear.
    LaunchedEffect(url) { nextUpDismissedState.value = false }
    // The channel list for the browser, from the live catalog.
    LaunchedEffect(Unit) {
        // Only a live start loads the line-up, on the IO dispatcher; any failure leaves the
        // browser an empty list.
        if (request.isLive) {
            lineUpState.value = runCatching {
                withContext(Dispatchers.IO) {
                    Catalogs.getService().catalog(CatalogSection.LiveTv, Catalogs.SUBSCRIBER).categories
                }
            }.getOrDefault(emptyList())
        }
    }
    // A browser opened before the list came is placed on the playing channel once it is there.
    LaunchedEffect(lineUpState.value) {
        // Runs on every line-up change but acts only while the browser is open and not yet placed,
        // so one already placed keeps its position.
        if (browsingState.value && !browserPlacedState.value) {
            openBrowser(
                controlsVisibleState, browserColumnState, currentState, lineUpState, categoryIndexState,
                channelIndexState, browserPlacedState, browsingState,
            )
        }
    }
    // Each channel's guide is a list that fills when its short EPG arrives, so a row drawn before
    // then shows the programme on the next clock tick.
    val guides = remember { HashMap<String, SnapshotStateList<EpgEntry>>() }
    // The list is created on first request, so a row drawn before the fetch holds the same
    // SnapshotStateList that addAll later fills, and redraws when it does.
    val guideOf: (MediaItem) -> List<EpgEntry> = { item -> guides.getOrPut(item.id) { mutableStateListOf() } }
    // Restarts when the browser opens or closes, the category changes or the line-up arrives,
    // cancelling fetches still pending. It fetches the category's guides one after another,
    // skipping channels whose guide is filled or that lack a stream id; a failed fetch leaves the
    // guide empty, so a later visit tries again.
    LaunchedEffect(browsingState.value, categoryIndexState.intValue, lineUpState.value) {
        if (!browsingState.value) return@LaunchedEffect
        lineUpState.value.getOrNull(categoryIndexState.intValue)?.items.orEmpty().forEach { item ->
            val guide = guides.getOrPut(item.id) { mutableStateListOf() }
            val streamId = item.playbackRequest(CatalogSection.LiveTv)?.streamId
            if (guide.isEmpty() && streamId != null) {
                guide.addAll(runCatching { Catalogs.getService().nowNext(streamId) }.getOrDefault(emptyList()))
            }
        }
    }
    // The monitor follows one stream across its engines; the badge reads it every second.
    val health = remember(url) { PlaybackHealthMonitor() }
    // Keyed on the monitor, which is new for each URL, so the loop follows the current stream; it
    // also advances the clock the browser reads.
    LaunchedEffect(health) {
        while (true) {
            diagnosis = diagnose(health.snapshot())
            nowMs = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    // Back that arrives without a key (a gesture) goes the same way as the Back key.
    BackHandler {
        // Acts only when the key handler has not already taken this Back as a key-down.
        if (!backOnKeyDownState.value) {
            back(
                nextUp, onLeave, confirmingExitState, resumeAfterAskState, playingState, focusRequester,
                pickingState, episodesOpenState, controlsVisibleState, lastInputState, quickBarState,
                browsingState, holdDirState, nextUpDismissedState, zoneState, currentState,
            )
        }
    }

    // These modifiers make the Box the focus target, with onKeyEvent ahead of focusable so it
    // handles the keys that target receives; taps go through tapHandler.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .onKeyEvent(keyHandler)
            .focusable()
            .pointerInput(Unit, tapHandler),
    ) {
        // A downloaded copy plays in place of the stream; the fallback is the other container.
        val playUrl = current.localFile?.let { Uri.fromFile(File(it)).toString() }
            ?: current.fallbackUrl?.takeIf { fellBack }
            ?: url
        // Any change of engine, URL played or HLS flag disposes the old surface with its player
        // and composes a new one: flipping fellBack, for instance, swaps playUrl for the fallback
        // and builds a fresh ExoPlayer.
        key(engine, playUrl, asHls) {
            // A new stream starts at its resume point; a fallback goes on from where the last one was.
            val startMs = remember { if (current.isLive) 0L else positionMs }
            when (engine) {
                // ExoPlayer reports format and track controls; libVLC reports neither, so those
                // keep what ExoPlayer last set.
                PlaybackEngine.ExoPlayer -> ExoSurface(
                    playUrl, asHls, startMs, playingState.value, seekRequestState.value, aspectRatioState.value,
                    health, ended,
                    onFormat = { formatState.value = it },
                    onControls = { controlsState.value = it },
                    onBuffering = { bufferingState.value = it },
                    onFatalError = onFatalError,
                    onProgress = onProgress,
                )
                // libVLC errors carry no PlaybackException, so onFatalError gets null and, with
                // the engine already Vlc, marks the stream failed.
                PlaybackEngine.Vlc -> VlcSurface(
                    playUrl, startMs, playingState.value, seekRequestState.value, aspectRatioState.value, ended,
                    onBuffering = { bufferingState.value = it },
                    onFatalError = { onFatalError(null) },
                    onProgress = onProgress,
                )
            }
        }
        // Once the stream has failed, the failure text takes the spinner's place.
        if (bufferingState.value && !failedState.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = MoodColors.gold)
        }
        if (failedState.value) {
            Text(
                stringResource(R.string.player_failed),
                Modifier.align(Alignment.Center),
                style = MaterialTheme.typography.titleMedium,
                color = MoodColors.textPrimary,
            )
        }
        // While an arrow is held the bar shows the scrub position, not the engine's.
        if (controlsVisibleState.value) {
            Transport(
                current, channel, formatState.value, playingState.value,
                position = if (holdDirState.intValue != 0) scrubMsState.longValue else positionMs,
                durationMs = durationMs,
                zone = zoneState.value,
                button = buttonState.value,
                buttons = buttons,
                steppingEpisodes = steppingEpisodes,
                onTouch = touch,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
            // The health badge shows and hides with the transport.
            HealthBadge(diagnosis, Modifier.align(Alignment.TopEnd).padding(24.dp))
        }
        if (nextUp) {
            // The 1-based number of the entry playing is the queue index of the next one: playing
            // entry 3, queue()[3] is entry 4. A missing entry leaves the card without a name.
            NextUpCard(queue().getOrNull(channel.number), Modifier.align(Alignment.BottomEnd).padding(32.dp)) {
                tune(1)
            }
        }
        if (episodesOpenState.value) {
            // The strip highlights episodeIndex and badges the playing entry, its 1-based number
            // turned into an index.
            EpisodeStrip(
                queue(), episodeIndexState.intValue, channel.number - 1, pickEpisode,
                Modifier.align(Alignment.BottomCenter),
            )
        }
        if (quickBarState.value) {
            Column(Modifier.align(Alignment.BottomCenter), horizontalAlignment = Alignment.CenterHorizontally) {
                // The open picker sits above the quick bar in the same column; choosing a row
                // applies it and closes the picker.
                pickingState.value?.let { open ->
                    QuickPicker(
                        stringResource(open.label),
                        choicesOf(controlsState, aspectNames, aspectRatioState, open),
                        pickIndexState.intValue,
                        Modifier.padding(bottom = 12.dp),
                    ) { index ->
                        choose(
                            controlsState, aspectNames, aspectRatioState, pickingState, controlsVisibleState,
                            lastInputState, open, index,
                        )
                    }
                }
                // Choosing an item on the bar opens its picker with the current choice
                // highlighted.
                QuickBar(controlsState.value, aspectRatioState.value, quickItemState.value) { item ->
                    openPicker(
                        quickItemState, controlsState, aspectNames, aspectRatioState, pickIndexState, pickingState,
                        controlsVisibleState, lastInputState, item,
                    )
                }
            }
        }
        if (browsingState.value) {
            // A new category starts at its first channel with the channel column active.
            ChannelBrowser(
                lineUpState.value, categoryIndexState.intValue, channelIndexState.intValue,
                browserColumnState.value, url, guideOf, nowMs,
                onCategory = {
                    categoryIndexState.intValue = it
                    channelIndexState.intValue = 0
                    browserColumnState.value = BrowserColumn.Channels
                },
                onChannel = pick,
            )
        }
    }
    if (confirmingExitState.value) {
        // Drawn outside the Box so it lies over everything; Cancel goes through back(), whose
        // first branch closes the question, resumes if playback ran before it and returns focus to
        // the player.
        ConfirmDialog(
            title = stringResource(R.string.player_exit_question),
            confirm = stringResource(R.string.action_yes),
            cancel = stringResource(R.string.action_cancel),
            onConfirm = {
                confirmingExitState.value = false
                onLeave()
            },
            onCancel = {
                back(
                    nextUp, onLeave, confirmingExitState, resumeAfterAskState, playingState, focusRequester,
                    pickingState, episodesOpenState, controlsVisibleState, lastInputState, quickBarState,
                    browsingState, holdDirState, nextUpDismissedState, zoneState, currentState,
                )
            },
        )
    }
}

/**
 * ExoPlayer on a SurfaceView. The player is built for one stream and released with the surface; the
 * view carries its player as its tag, so whoever holds the view can reach what it plays.
 */
@Composable
private fun ExoSurface(
    uri: String,
    asHls: Boolean,
    startMs: Long,
    playing: Boolean,
    seekRequest: SeekRequest,
    aspect: AspectMode,
    health: PlaybackHealthMonitor,
    ended: State<() -> Unit>,
    onFormat: (StreamFormat) -> Unit,
    onControls: (PlaybackControls) -> Unit,
    onBuffering: (Boolean) -> Unit,
    onFatalError: (PlaybackException?) -> Unit,
    onProgress: (Long, Long) -> Unit,
) {
    val context = LocalContext.current
    // Taken once when the surface is composed and handed to PlayerListener with the health
    // monitor.
    val openedAt = remember { SystemClock.elapsedRealtime() }
    // Set by PlayerListener; the watched-commit effect below reacts when it turns true.
    val timed = remember { mutableStateOf(false) }
    // Written by the tick loop from the counted frames and handed to PlayerListener.
    val measuredFps = remember { mutableDoubleStateOf(0.0) }
    // Display aspect of the picture: width times pixel aspect over height, so 1440×1080 with
    // pixels 1.333 wide gives 1920/1080, about 1.78; 0 until a height is known, which AspectBox
    // treats as unknown.
    val videoRatio = remember { mutableFloatStateOf(0f) }
    // Atomic because the frame listener increments it on the playback thread while the tick loop
    // reads and resets it on the main thread.
    val rendered = remember { AtomicInteger() }
    // Remembered without keys: the key block around this surface turns a new stream, engine or HLS
    // flag into a new composition and so a new player, which is why uri, asHls, startMs and the
    // first playing value are read only here.
    val player = remember {
        // Every HTTP request carries the user agent from settings, and redirects may switch
        // between http and https.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(SettingsStore.userAgent())
            .setAllowCrossProtocolRedirects(true)
        // DefaultDataSource wraps the HTTP factory, so file URIs of downloaded copies open as well
        // as network streams.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http)))
            .build()
            .apply {
                val item = ExoItem.Builder().setUri(uri)
                // Forcing the M3U8 MIME type makes the media source factory treat the stream as
                // HLS whatever its URL looks like.
                if (asHls) item.setMimeType(MimeTypes.APPLICATION_M3U8)
                // The start position goes in with the item, so playback begins at startMs without
                // a separate seek.
                setMediaItem(item.build(), startMs)
                playWhenReady = playing
                prepare()
            }
    }
    // Listeners are registered once per player; ExoSurfaceDisposable receives each of them and the
    // player for the surface's disposal.
    DisposableEffect(player) {
        val listener = PlayerListener(
            health, openedAt, ended, player, timed, measuredFps,
            onFormat = { format ->
                onFormat(format)
                val size = player.videoSize
                videoRatio.floatValue = if (size.height > 0) size.width * size.pixelWidthHeightRatio / size.height else 0f
            },
            onControls = onControls,
            onBuffering = onBuffering,
            onFatalError = onFatalError,
        )
        // Called on the playback thread for every frame about to be shown.
        val frameCounter = VideoFrameMetadataListener { _, _, _, _ -> rendered.incrementAndGet() }
        // Feeds the same health monitor the badge reads.
        val analytics = ExoAnalyticsListener(health)
        player.addListener(listener)
        // This frame listener is what fills rendered.
        player.setVideoFrameMetadataListener(frameCounter)
        player.addAnalyticsListener(analytics)
        ExoSurfaceDisposable(player, listener, frameCounter, analytics, onBuffering)
    }
    // Later changes of play state only toggle playWhenReady.
    LaunchedEffect(playing) { player.playWhenReady = playing }
    // The first picture confirms the title staged as watched when it was opened, so it joins History.
    LaunchedEffect(timed.value) { if (timed.value) LibraryStore.commitWatched(uri) }
    // Negative targets mean no seek. The effect also runs once when the surface first composes,
    // with whatever request is current then.
    LaunchedEffect(seekRequest) { if (seekRequest.toMs >= 0L) player.seekTo(seekRequest.toMs) }
    LaunchedEffect(player) {
        while (true) {
            delay(TickMs)
            // Frames are counted per tick and the counter reset, so 12 frames in 500 ms give 24.0
            // fps.
            val frames = rendered.getAndSet(0)
            measuredFps.doubleValue = frames * 1_000.0 / TickMs
            health.frames(frames, 0)
            health.bufferAhead(player.totalBufferedDuration)
            // ExoPlayer's unknown duration becomes 0, which onProgress ignores.
            onProgress(player.currentPosition, player.duration.takeIf { it != C.TIME_UNSET } ?: 0L)
        }
    }
    // AspectBox sizes the SurfaceView; the view is created once, set as the player's video surface
    // and tagged with the player.
    AspectBox(aspect, videoRatio.floatValue) { modifier ->
        AndroidView(
            factory = { SurfaceView(it).apply { tag = player; player.setVideoSurfaceView(this) } },
            modifier = modifier,
        )
    }
}

/** libVLC on its own video layout, for streams ExoPlayer could not play. The layout carries its player as its tag. */
@Composable
private fun VlcSurface(
    uri: String,
    startMs: Long,
    playing: Boolean,
    seekRequest: SeekRequest,
    aspect: AspectMode,
    ended: State<() -> Unit>,
    onBuffering: (Boolean) -> Unit,
    onFatalError: () -> Unit,
    onProgress: (Long, Long) -> Unit,
) {
    val context = LocalContext.current
    // Remembered per surface: 1500 ms of network caching and reconnection on HTTP drops.
    // VlcSurfaceDisposable receives it with the player.
    val libVlc = remember { LibVLC(context, arrayListOf("--network-caching=1500", "--http-reconnect")) }
    val player = remember { MediaPlayer(libVlc) }
    DisposableEffect(player) {
        // Buffering events report a percentage, so anything under 100 shows the spinner and
        // Playing clears it. The end reads ended.value so the latest end action runs. Other events
        // are ignored.
        player.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Buffering -> onBuffering(event.buffering < 100f)
                MediaPlayer.Event.Playing -> onBuffering(false)
                MediaPlayer.Event.EndReached -> ended.value.invoke()
                MediaPlayer.Event.EncounteredError -> onFatalError()
            }
        }
        val media = Media(libVlc, Uri.parse(uri))
        // The same user agent as ExoPlayer's requests.
        media.addOption(":http-user-agent=${SettingsStore.userAgent()}")
        // libVLC takes the start in seconds: 95,500 ms becomes start-time=95.5. A start of 0 adds
        // no option.
        if (startMs > 0L) media.addOption(":start-time=${startMs / 1_000.0}")
        player.media = media
        // The player keeps its own reference once the media is set, so this one is released.
        media.release()
        player.play()
        VlcSurfaceDisposable(player, libVlc, onBuffering)
    }
    LaunchedEffect(playing) { if (playing) player.play() else player.pause() }
    LaunchedEffect(seekRequest) { if (seekRequest.toMs >= 0L) player.time = seekRequest.toMs }
    LaunchedEffect(aspect) {
        // The ratio override comes from the mode; Full stretches to the surface, Zoom fills the
        // screen, the others fit the whole picture, and Reduced is shrunk further by the layout's
        // size below.
        player.aspectRatio = aspect.vlcRatio
        player.videoScale = when (aspect) {
            AspectMode.Full -> MediaPlayer.ScaleType.SURFACE_FILL
            AspectMode.Zoom -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
            else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
        }
    }
    // Until it plays, libVLC reports no time, which would move the bar back to 0.
    LaunchedEffect(player) {
        while (true) {
            delay(TickMs)
            // A paused player is not playing either, so the bar stays where it paused.
            if (player.isPlaying) onProgress(player.time, player.length)
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Created once and tagged with the player; attachViews gets no display manager, no
        // subtitle surface and no TextureView.
        AndroidView(
            factory = { VLCVideoLayout(it).apply { tag = player; player.attachViews(this, null, false, false) } },
            modifier = if (aspect == AspectMode.Reduced) {
                Modifier.fillMaxSize(ReducedScale)
            } else {
                Modifier.fillMaxSize()
            },
        )
    }
}

/**
 * Sizes the picture for [mode]: fitted whole (Normal, the fixed ratios), stretched to the screen
 * (Full), filling it with the overflow cut off (Zoom) or fitted at [ReducedScale] (Reduced). A
 * picture of unknown shape takes the screen's.
 */
@Composable
private fun AspectBox(mode: AspectMode, videoRatio: Float, content: @Composable (Modifier) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.Center) {
        // Width over height of the space given; on a 960×540 dp screen, about 1.78. A zero height
        // falls back to 1.
        val screen = if (maxHeight > 0.dp) maxWidth / maxHeight else 1f
        // A mode's fixed ratio wins, then the picture's measured ratio, then the screen's.
        val ratio = mode.ratio ?: videoRatio.takeIf { it > 0f } ?: screen
        val size = when (mode) {
            AspectMode.Full -> Modifier.fillMaxSize()
            // Zoom covers the screen and overflows one way, which clipToBounds cuts: a 4:3 picture
            // on 960×540 becomes 960×720 dp with 90 dp lost above and below. requiredSize lets it
            // exceed the box.
            AspectMode.Zoom ->
                if (ratio > screen) Modifier.requiredSize(maxHeight * ratio, maxHeight)
                else Modifier.requiredSize(maxWidth, maxWidth / ratio)
            else -> {
                // Fitted modes touch two edges: a 2.39 film on 960×540 is 960×402 dp and 4:3 is
                // 720×540. Reduced scales both by 0.8, so 16:9 gives 768×432, a ratio equal to the
                // screen's taking the height branch.
                val scale = if (mode == AspectMode.Reduced) ReducedScale else 1f
                if (ratio > screen) Modifier.size(maxWidth * scale, maxWidth * scale / ratio)
                else Modifier.size(maxHeight * scale * ratio, maxHeight * scale)
            }
        }
        content(size)
    }
}

/**
 * The transport: what plays and its format, the position bar and buttons on demand, the channel
 * number and zapping on live streams.
 */
@Composable
private fun Transport(
    current: PlaybackRequest,
    channel: TunedChannel,
    format: StreamFormat,
    playing: Boolean,
    position: Long,
    durationMs: Long,
    zone: PlayerZone,
    button: PlayerButton,
    buttons: List<PlayerButton>,
    steppingEpisodes: Boolean,
    onTouch: (PlayerTouch) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gradient darkens toward the bottom so the text stays legible over bright pictures.
    Column(
        modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
            .padding(horizontal = 48.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (current.isLive) {
                // A live request's own channel number wins; otherwise its place in the run is
                // shown.
                Text(
                    PlaybackControls.ltr((current.channelNumber ?: channel.number).toString()),
                    style = MaterialTheme.typography.headlineSmall,
                    color = MoodColors.gold,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(14.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    current.title,
                    style = MaterialTheme.typography.headlineSmall,
                    color = MoodColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (current.subtitle.isNotBlank()) {
                    Text(
                        current.subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MoodColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Only the parts known so far are joined, so the line is empty until a format arrives.
            Text(
                listOfNotNull(format.resolution, format.frameRate, format.audio).joinToString("  ·  "),
                style = MaterialTheme.typography.labelLarge,
                color = MoodColors.textTertiary,
            )
        }
        // The live row passes false for every button, so none of them is ever highlighted.
        if (current.isLive) {
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                TransportButton(Icons.Outlined.KeyboardArrowUp, false) { onTouch(PlayerTouch.NextChannel) }
                TransportButton(Icons.Outlined.KeyboardArrowDown, false) { onTouch(PlayerTouch.PrevChannel) }
                TransportButton(Icons.Outlined.ViewList, false) { onTouch(PlayerTouch.Browse) }
                TransportButton(Icons.Filled.Settings, false) { onTouch(PlayerTouch.Settings) }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(clock(position), style = MaterialTheme.typography.labelLarge, color = MoodColors.textSecondary)
                // The track grows from 3 to 6 dp and takes the focus colour when the zone is the
                // bar.
                Box(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 14.dp)
                        .height(if (zone == PlayerZone.Bar) 6.dp else 3.dp)
                        .background(Color.White.copy(alpha = 0.2f), CircleShape),
                ) {
                    // The filled share is position over duration, clamped to 0..1: 15 of 45
                    // minutes fills a third. An unknown duration fills nothing.
                    Box(
                        Modifier
                            .fillMaxWidth(if (durationMs > 0L) (position.toFloat() / durationMs).coerceIn(0f, 1f) else 0f)
                            .fillMaxHeight()
                            .background(if (zone == PlayerZone.Bar) MoodColors.focus else MoodColors.gold, CircleShape),
                    )
                }
                Text(clock(durationMs), style = MaterialTheme.typography.labelLarge, color = MoodColors.textSecondary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                buttons.forEach { b ->
                    val (icon, target) = when (b) {
                        PlayerButton.PrevEpisode -> Icons.Filled.SkipPrevious to PlayerTouch.PrevEpisode
                        PlayerButton.Rewind -> Icons.Filled.Replay10 to PlayerTouch.Rewind
                        PlayerButton.PlayPause ->
                            (if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow) to PlayerTouch.PlayPause
                        PlayerButton.Forward -> Icons.Filled.Forward10 to PlayerTouch.Forward
                        PlayerButton.NextEpisode -> Icons.Filled.SkipNext to PlayerTouch.NextEpisode
                        PlayerButton.Settings -> Icons.Filled.Settings to PlayerTouch.Settings
                        PlayerButton.Restart -> Icons.Filled.Replay to PlayerTouch.Restart
                    }
                    // Only the button the arrows have reached is highlighted, and only while the
                    // zone is the buttons.
                    TransportButton(icon, zone == PlayerZone.Buttons && b == button) { onTouch(target) }
                }
                if (steppingEpisodes) {
                    // Not part of buttons, so only a tap reaches the episode list from here.
                    TransportButton(Icons.Outlined.VideoLibrary, false) { onTouch(PlayerTouch.Episodes) }
                }
            }
        }
    }
}

@Composable
private fun TransportButton(icon: ImageVector, focused: Boolean, onTap: () -> Unit) {
    // Not focusable: its highlight comes from the caller, and only a touch tap runs onTap.
    Box(
        Modifier
            .size(48.dp)
            .background(if (focused) MoodColors.focus else Color.White.copy(alpha = 0.12f), CircleShape)
            .onTouchTap(onTap),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = if (focused) MoodColors.background else MoodColors.textPrimary,
        )
    }
}

/** The next episode, offered over the end of this one; OK or a tap plays it. */
@Composable
private fun NextUpCard(next: PlaybackRequest?, modifier: Modifier, onPlay: () -> Unit) {
    Column(
        modifier
            .width(300.dp)
            .background(MoodColors.surfaceElevated.copy(alpha = 0.94f), RoundedCornerShape(12.dp))
            .onTouchTap(onPlay)
            .padding(16.dp),
    ) {
        Text(
            stringResource(R.string.player_next_episode),
            style = MaterialTheme.typography.labelLarge,
            color = MoodColors.gold,
        )
        if (next != null) {
            // The code and the bare name are joined with blanks dropped: a subtitle S02E05 • Low
            // Tide gives S02E05 then Low Tide; a subtitle without a code gives just the name.
            Text(
                listOfNotNull(EpisodeCode.find(next.subtitle)?.value, episodeName(next.subtitle, next.title))
                    .filter(String::isNotBlank)
                    .joinToString("  "),
                style = MaterialTheme.typography.titleSmall,
                color = MoodColors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The series' episodes as a row of cards, [selected] highlighted and [playing] badged. */
@Composable
private fun EpisodeStrip(
    episodes: List<PlaybackRequest>,
    selected: Int,
    playing: Int,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyRow(
        modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.8f))
            .padding(vertical = 24.dp),
        contentPadding = PaddingValues(horizontal = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The keys this lambda makes put the index before the URL, so two episodes sharing a URL
        // still get distinct keys.
        items(
            count = episodes.size,
            key = EpisodeKeyLookup({ i, episode -> "$i:${episode.url}" }, episodes),
            contentType = EpisodeContentType(episodes),
        ) { EpisodeItemContent(episodes, selected, onPick, playing)(this, it) }
    }
}

/** h:mm:ss, or m:ss under an hour. */
private fun clock(ms: Long): String {
    // Negative inputs clamp to 0. 3,725,000 ms is 3725 s, shown as 1:02:05; 65,000 ms shows as
    // 1:05.
    val s = (ms / 1_000L).coerceAtLeast(0L)
    return if (s >= 3_600L) {
        "%d:%02d:%02d".format(s / 3_600L, s / 60L % 60L, s % 60L)
    } else {
        "%d:%02d".format(s / 60L, s % 60L)
    }
}

/** Shows the transport and counts an input, which restarts its hide timer. */
internal fun MutableState<Boolean>.showControls(lastInput: MutableIntState) {
    value = true
    // The hide effect keys on this count, so bumping it restarts the wait even when the transport
    // was already visible.
    lastInput.intValue += 1
}

/**
 * Moves [dir] entries through the queue and plays what is there. At the end of a closed run (the
 * last episode) nothing happens.
 */
internal fun tune(
    onTune: (Int) -> TunedChannel?,
    url: MutableState<String>,
    current: MutableState<PlaybackRequest>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    channel: MutableState<TunedChannel>,
    engine: MutableState<PlaybackEngine>,
    fellBack: MutableState<Boolean>,
    asHls: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    format: MutableState<StreamFormat>,
    seekTargetMs: MutableState<Long?>,
    seekWaitTicks: MutableIntState,
    seekRequest: MutableState<SeekRequest>,
    holdDir: MutableIntState,
    playing: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    lastInput: MutableIntState,
    dir: Int,
) {
    // When onTune returns null, as at the end of a closed run, no state changes.
    val tuned = onTune(dir) ?: return
    play(
        tuned, channel, url, current, positionMs, durationMs, engine, fellBack, asHls, failed, format,
        seekTargetMs, seekWaitTicks, seekRequest, holdDir, playing, controlsVisible, lastInput,
    )
}

/**
 * Switches the player to [tuned]: the stream being left keeps its resume point, a live channel
 * becomes the one the app returns to, and the new stream starts on ExoPlayer with fresh state, on
 * demand from its own resume point.
 */
private fun play(
    tuned: TunedChannel,
    channel: MutableState<TunedChannel>,
    url: MutableState<String>,
    current: MutableState<PlaybackRequest>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    engine: MutableState<PlaybackEngine>,
    fellBack: MutableState<Boolean>,
    asHls: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    format: MutableState<StreamFormat>,
    seekTargetMs: MutableState<Long?>,
    seekWaitTicks: MutableIntState,
    seekRequest: MutableState<SeekRequest>,
    holdDir: MutableIntState,
    playing: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    lastInput: MutableIntState,
) {
    // The entry being left saves its position only on demand and only past 0, so an entry never
    // started does not overwrite its saved point.
    if (!current.value.isLive && positionMs.longValue > 0L) {
        ResumeStore.save(url.value, positionMs.longValue, durationMs.longValue)
    }
    // SettingsStore is handed every tuned request.
    SettingsStore.rememberChannel(tuned.request)
    channel.value = tuned
    current.value = tuned.request
    url.value = tuned.request.url
    // The new entry's bar starts at its own resume point, and the new surface starts there through
    // startMs.
    positionMs.longValue = if (tuned.request.isLive) 0L else ResumeStore.positionFor(tuned.request.url)
    // Zeroed so the bar and the next-up prompt wait for the new stream's duration rather than
    // using the old one.
    durationMs.longValue = 0L
    // Each entry starts the fallback chain again from ExoPlayer on its primary URL.
    engine.value = PlaybackEngine.ExoPlayer
    fellBack.value = false
    asHls.value = false
    failed.value = false
    format.value = StreamFormat()
    seekTargetMs.value = null
    seekWaitTicks.intValue = 0
    // Cleared so the new surface, whose seek effect runs on its first composition, does not repeat
    // the old entry's seek.
    seekRequest.value = SeekRequest(-1L)
    // A hold in progress ends without a seek.
    holdDir.intValue = 0
    playing.value = true
    controlsVisible.showControls(lastInput)
}

/** Asks the engine for [target], kept within the stream; the bar shows it at once. */
internal fun seekTo(
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    seekTargetMs: MutableState<Long?>,
    seekWaitTicks: MutableIntState,
    seekRequest: MutableState<SeekRequest>,
    target: Long,
) {
    val end = durationMs.longValue
    // Clamped to the stream when its length is known, else only floored: with 3,000,000 ms known,
    // 3,050,000 becomes 3,000,000 and -5,000 becomes 0.
    val to = if (end > 0L) target.coerceIn(0L, end) else target.coerceAtLeast(0L)
    // The bar moves before the engine does; onProgress keeps it there until the seek settles.
    positionMs.longValue = to
    seekTargetMs.value = to
    seekWaitTicks.intValue = 0
    // Resetting the wait gives every seek its full six ticks; the new request object is what the
    // surfaces' seek effects react to.
    seekRequest.value = SeekRequest(to)
}

/** Seeks [delta] from the pending target, if any, so quick presses add up. */
internal fun seekBy(
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    seekTargetMs: MutableState<Long?>,
    seekWaitTicks: MutableIntState,
    seekRequest: MutableState<SeekRequest>,
    delta: Long,
) {
    // Starts from a pending target when there is one: at 100,000 ms, two Forward presses before
    // the engine catches up aim at 110,000 then 120,000, not twice at 110,000.
    val from = seekTargetMs.value ?: positionMs.longValue
    seekTo(durationMs, positionMs, seekTargetMs, seekWaitTicks, seekRequest, from + delta)
}

/**
 * Left/Right on demand. On the buttons it moves the focus along them. On the bar a press seeks
 * 10 s; held, the auto-repeats move a scrub position that the key-up seeks to.
 */
internal fun arrow(
    buttons: List<PlayerButton>,
    zone: MutableState<PlayerZone>,
    holdDir: MutableIntState,
    positionMs: MutableLongState,
    scrubMs: MutableLongState,
    durationMs: MutableLongState,
    seekTargetMs: MutableState<Long?>,
    seekWaitTicks: MutableIntState,
    seekRequest: MutableState<SeekRequest>,
    button: MutableState<PlayerButton>,
    controlsVisible: MutableState<Boolean>,
    lastInput: MutableIntState,
    dir: Int,
    repeat: Boolean,
) {
    if (zone.value == PlayerZone.Buttons) {
        // A button not in the list counts as the first; the move is clamped, so Right on the last
        // button stays there.
        val at = buttons.indexOf(button.value).coerceAtLeast(0)
        buttons.getOrNull((at + dir).coerceIn(0, buttons.lastIndex))?.let { button.value = it }
    } else if (!repeat) {
        // A single press on the bar seeks 10 s at once.
        seekBy(positionMs, durationMs, seekTargetMs, seekWaitTicks, seekRequest, dir * 10_000L)
    } else {
        // The hold starts from where the bar stands.
        val from = if (holdDir.intValue == 0) seekTargetMs.value ?: positionMs.longValue else scrubMs.longValue
        // Each repeat moves the scrub 10 s and clamps it as seekTo does: from 300,000 ms, three
        // repeats right give 310,000, 320,000 and 330,000.
        val end = durationMs.longValue
        val to = from + dir * ScrubStepMs
        scrubMs.longValue = if (end > 0L) to.coerceIn(0L, end) else to.coerceAtLeast(0L)
        // A nonzero holdDir switches the bar to scrubMs and marks a hold that Back can cancel.
        holdDir.intValue = dir
    }
    // Every arrow counts as input for the hide timer.
    controlsVisible.showControls(lastInput)
}

/**
 * Back closes the topmost layer: the exit question (playback goes on as before it), the picker,
 * the episode list, the quick bar, the browser, a scrub, the next-up prompt, the transport. With
 * nothing open it leaves, asking first when "confirm playback exit" is on; on demand the picture
 * pauses while it asks.
 */
internal fun back(
    nextUp: Boolean,
    onExit: () -> Unit,
    confirmingExit: MutableState<Boolean>,
    resumeAfterAsk: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    focusRequester: FocusRequester,
    picking: MutableState<QuickItem?>,
    episodesOpen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    lastInput: MutableIntState,
    quickBar: MutableState<Boolean>,
    browsing: MutableState<Boolean>,
    holdDir: MutableIntState,
    nextUpDismissed: MutableState<Boolean>,
    zone: MutableState<PlayerZone>,
    current: MutableState<PlaybackRequest>,
) {
    when {
        // The question was opened last, so it closes first; playback resumes only if it ran before
        // the question paused it, and focus returns from the dialog to the player Box.
        confirmingExit.value -> {
            confirmingExit.value = false
            if (resumeAfterAsk.value) playing.value = true
            focusRequester.requestFocus()
        }
        // A picker closes alone, leaving the quick bar under it open.
        picking.value != null -> picking.value = null
        episodesOpen.value -> {
            episodesOpen.value = false
            // Closing the episode list or the quick bar brings the transport back.
            controlsVisible.showControls(lastInput)
        }
        quickBar.value -> {
            quickBar.value = false
            controlsVisible.showControls(lastInput)
        }
        browsing.value -> browsing.value = false
        // Ends a scrub without seeking, so the bar returns to the engine's position.
        holdDir.intValue != 0 -> holdDir.intValue = 0
        // Hides the prompt for this entry; the url effect clears the dismissal when the next entry
        // starts.
        nextUp -> nextUpDismissed.value = true
        controlsVisible.value -> {
            controlsVisible.value = false
            zone.value = PlayerZone.Buttons
        }
        // The setting is read at each press. A live stream keeps playing behind the question; on
        // demand it pauses.
        SettingsStore.settings.value.confirmPlaybackExit -> {
            resumeAfterAsk.value = playing.value
            if (!current.value.isLive) playing.value = false
            confirmingExit.value = true
        }
        else -> onExit()
    }
}

/** What the picker for [item] offers: the stream's tracks, or the aspect modes. */
internal fun choicesOf(
    controls: MutableState<PlaybackControls>,
    aspectNames: Map<AspectMode, String>,
    aspectRatio: MutableState<AspectMode>,
    item: QuickItem,
): List<TrackChoice> = when (item) {
    QuickItem.Video -> controls.value.of(TrackKind.Video)
    QuickItem.Audio -> controls.value.of(TrackKind.Audio)
    QuickItem.Subtitles -> controls.value.of(TrackKind.Text)
    // Aspect choices use the enum name as id, which choose turns back with valueOf.
    QuickItem.Aspect -> AspectMode.entries.map {
        TrackChoice(it.name, aspectNames[it].orEmpty(), selected = it == aspectRatio.value)
    }
}

/** Applies choice [index] of the open picker and closes it. */
internal fun choose(
    controls: MutableState<PlaybackControls>,
    aspectNames: Map<AspectMode, String>,
    aspectRatio: MutableState<AspectMode>,
    picking: MutableState<QuickItem?>,
    controlsVisible: MutableState<Boolean>,
    lastInput: MutableIntState,
    item: QuickItem,
    index: Int,
) {
    // An index past the choices applies nothing, yet the picker still closes.
    val choice = choicesOf(controls, aspectNames, aspectRatio, item).getOrNull(index)
    if (choice != null) {
        when (item) {
            QuickItem.Video -> controls.value.select(TrackKind.Video, choice)
            QuickItem.Audio -> controls.value.select(TrackKind.Audio, choice)
            QuickItem.Subtitles -> controls.value.select(TrackKind.Text, choice)
            QuickItem.Aspect -> aspectRatio.value = AspectMode.valueOf(choice.id)
        }
    }
    picking.value = null
    controlsVisible.showControls(lastInput)
}

/** Opens the picker for [item] with the current choice highlighted. */
internal fun openPicker(
    quickItem: MutableState<QuickItem>,
    controls: MutableState<PlaybackControls>,
    aspectNames: Map<AspectMode, String>,
    aspectRatio: MutableState<AspectMode>,
    pickIndex: MutableIntState,
    picking: MutableState<QuickItem?>,
    controlsVisible: MutableState<Boolean>,
    lastInput: MutableIntState,
    item: QuickItem,
) {
    quickItem.value = item
    // With no choice selected indexOfFirst gives -1, which is clamped to the first row.
    pickIndex.intValue = choicesOf(controls, aspectNames, aspectRatio, item).indexOfFirst { it.selected }.coerceAtLeast(0)
    picking.value = item
    controlsVisible.showControls(lastInput)
}

/**
 * Plays channel [index] of the browsed category: its category becomes the channel list the player
 * zaps through.
 */
internal fun pickChannel(
    onPickChannel: ((List<MediaItem>, MediaItem) -> TunedChannel?)?,
    lineUp: MutableState<List<CatalogCategory>>,
    categoryIndex: MutableIntState,
    channelIndex: MutableIntState,
    current: MutableState<PlaybackRequest>,
    browsing: MutableState<Boolean>,
    positionMs: MutableLongState,
    url: MutableState<String>,
    durationMs: MutableLongState,
    channel: MutableState<TunedChannel>,
    engine: MutableState<PlaybackEngine>,
    fellBack: MutableState<Boolean>,
    asHls: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    format: MutableState<StreamFormat>,
    seekTargetMs: MutableState<Long?>,
    seekWaitTicks: MutableIntState,
    seekRequest: MutableState<SeekRequest>,
    holdDir: MutableIntState,
    playing: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    lastInput: MutableIntState,
    index: Int,
) {
    // The open category's channels; the chosen item and this list go to onPickChannel, which makes
    // the list the zap order.
    val channels = lineUp.value.getOrNull(categoryIndex.intValue)?.items.orEmpty()
    val item = channels.getOrNull(index) ?: return
    channelIndex.intValue = index
    // The browser closes even when onPickChannel is absent or tunes nothing.
    browsing.value = false
    val tuned = onPickChannel?.invoke(channels, item) ?: return
    play(
        tuned, channel, url, current, positionMs, durationMs, engine, fellBack, asHls, failed, format,
        seekTargetMs, seekWaitTicks, seekRequest, holdDir, playing, controlsVisible, lastInput,
    )
}

/**
 * Opens the channel browser on the playing channel: in its own group when that lists it, else in
 * the first group that does. Until the line-up has come the browser is not placed.
 */
internal fun openBrowser(
    controlsVisible: MutableState<Boolean>,
    browserColumn: MutableState<BrowserColumn>,
    current: MutableState<PlaybackRequest>,
    lineUp: MutableState<List<CatalogCategory>>,
    categoryIndex: MutableIntState,
    channelIndex: MutableIntState,
    browserPlaced: MutableState<Boolean>,
    browsing: MutableState<Boolean>,
) {
    val request = current.value
    val groups = lineUp.value
    // Channels match the playing request by stream URL. A channel listed under its own group and
    // another opens in its own group; listed only elsewhere, in the first group listing it; listed
    // nowhere, the indices stay as they were and the browser counts as not placed.
    fun lists(group: CatalogCategory) = group.items.any { it.streamUrl == request.url }
    val at = groups.indexOfFirst { it.title == request.group && lists(it) }
        .takeIf { it >= 0 } ?: groups.indexOfFirst(::lists)
    if (at >= 0) {
        categoryIndex.intValue = at
        channelIndex.intValue = groups[at].items.indexOfFirst { it.streamUrl == request.url }
    }
    browserPlaced.value = at >= 0
    browserColumn.value = BrowserColumn.Channels
    // The browser takes the transport's place on screen.
    controlsVisible.value = false
    browsing.value = true
}

/** Opens the episode list on the episode playing. */
internal fun openEpisodes(
    channel: MutableState<TunedChannel>,
    episodeIndex: MutableIntState,
    episodesOpen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
) {
    // The run's number is 1-based, the strip's index 0-based.
    episodeIndex.intValue = channel.value.number - 1
    episodesOpen.value = true
    controlsVisible.value = false
}

/** Plays episode [index] of the run; picking the one playing just closes the list. */
internal fun playEpisode(
    episodesOpen: MutableState<Boolean>,
    channel: MutableState<TunedChannel>,
    onTune: (Int) -> TunedChannel?,
    url: MutableState<String>,
    current: MutableState<PlaybackRequest>,
    positionMs: MutableLongState,
    durationMs: MutableLongState,
    engine: MutableState<PlaybackEngine>,
    fellBack: MutableState<Boolean>,
    asHls: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    format: MutableState<StreamFormat>,
    seekTargetMs: MutableState<Long?>,
    seekWaitTicks: MutableIntState,
    seekRequest: MutableState<SeekRequest>,
    holdDir: MutableIntState,
    playing: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    lastInput: MutableIntState,
    index: Int,
) {
    episodesOpen.value = false
    // The move is relative: playing entry 3 (index 2) and picking index 5 tunes by 3.
    val delta = index - (channel.value.number - 1)
    if (delta == 0) {
        controlsVisible.showControls(lastInput)
        return
    }
    tune(
        onTune, url, current, positionMs, durationMs, channel, engine, fellBack, asHls, failed, format,
        seekTargetMs, seekWaitTicks, seekRequest, holdDir, playing, controlsVisible, lastInput, delta,
    )
}

/**
 * The format line: the picture's size, its frame rate (the stream's own, else the one measured)
 * and the sound's channels.
 */
internal fun ExoPlayer.readFormat(measuredFps: Double): StreamFormat {
    val video = videoFormat
    // The stream's declared rate wins when positive, else the measured one, else none.
    val fps = video?.frameRate?.takeIf { it > 0f }?.toDouble() ?: measuredFps.takeIf { it > 0.0 }
    // A size shows only when both sides are positive; the rate is rounded with the root locale, so
    // 23.976 shows as 24 fps.
    return StreamFormat(
        resolution = video?.takeIf { it.width > 0 && it.height > 0 }
            ?.let { PlaybackControls.ltr("${it.width}×${it.height}") },
        frameRate = fps?.let { PlaybackControls.ltr("%.0f fps".format(Locale.ROOT, it)) },
        audio = audioFormat?.let { PlaybackControls.channels(it.channelCount) },
    )
}

/**
 * The stream's tracks as choices, each id "group:track". Video adds Auto (the player's own pick)
 * and subtitles Off; selecting one sets the player's track override.
 */
internal fun ExoPlayer.controlsFor(tracks: Tracks): PlaybackControls {
    val params = trackSelectionParameters
    // Ids keep each group's index among all groups, taken before filtering by type, so
    // tracks.groups[g] finds the same group when a choice is selected. Unsupported tracks are left
    // out.
    fun choices(type: Int, label: (Format, Int) -> String, detail: (Format) -> String?) =
        tracks.groups.withIndex().filter { it.value.type == type }.flatMap { (g, group) ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { t ->
                val format = group.getTrackFormat(t)
                TrackChoice("$g:$t", label(format, t), detail(format), group.isTrackSelected(t))
            }
        }
    // A track's label wins, then its language's display name, then its 1-based number.
    fun language(format: Format, t: Int) = format.label
        ?: format.language?.let { Locale.forLanguageTag(it).displayName.ifBlank { null } }
        ?: "${t + 1}"
    // Auto is on while no video override is set; the map below then marks no specific video track
    // selected, not even the one the player chose.
    val auto = C.TRACK_TYPE_VIDEO !in params.overrides.keys.map { it.type }
    // Video tracks are named from their height, such as 1080p, with the bitrate as detail.
    val video = choices(C.TRACK_TYPE_VIDEO, { f, t -> if (f.height > 0) "${f.height}p" else "${t + 1}" }) {
        PlaybackControls.rate(it.bitrate)
    }.map { it.copy(selected = it.selected && !auto) }
    val audio = choices(C.TRACK_TYPE_AUDIO, ::language) { PlaybackControls.channels(it.channelCount) }
    val text = choices(C.TRACK_TYPE_TEXT, ::language) { null }
    // Off is selected when text is disabled or no text track is selected.
    val textOff = C.TRACK_TYPE_TEXT in params.disabledTrackTypes || text.none { it.selected }
    return PlaybackControls(
        video = listOf(TrackChoice("auto", SettingsStore.text(R.string.track_auto), selected = auto)) + video,
        audio = audio,
        text = listOf(TrackChoice(PlaybackControls.OFF, PlaybackControls.off(), selected = textOff)) + text,
        select = { kind, choice ->
            val type = when (kind) {
                TrackKind.Video -> C.TRACK_TYPE_VIDEO
                TrackKind.Audio -> C.TRACK_TYPE_AUDIO
                TrackKind.Text -> C.TRACK_TYPE_TEXT
            }
            val builder = trackSelectionParameters.buildUpon()
            when (choice.id) {
                "auto" -> builder.clearOverridesOfType(type)
                // Off disables the whole type and leaves the overrides as they were.
                PlaybackControls.OFF -> builder.setTrackTypeDisabled(type, true)
                else -> {
                    // Any other id is a g:t pair; the type is enabled again and the override for
                    // this type replaced with that track.
                    val (g, t) = choice.id.split(':').map(String::toInt)
                    builder.setTrackTypeDisabled(type, false)
                        .setOverrideForType(TrackSelectionOverride(tracks.groups[g].mediaTrackGroup, t))
                }
            }
            trackSelectionParameters = builder.build()
        },
    )
}

/** An episode code such as S01E02 in a subtitle. */
internal val EpisodeCode = Regex("""S\d+\s*E\d+""", RegexOption.IGNORE_CASE)

/**
 * An episode's own name: its [subtitle] without the episode code, the series [title] and the
 * separators around them, so "S01E02 • Harbor Lights - S01E02 - Low Tide" gives "Low Tide".
 */
internal fun episodeName(subtitle: String, title: String): String {
    // The code match ignores case, the title match does not. With a blank title only the code
    // goes: S01E02 | Pilot becomes | Pilot, then Pilot after trimming.
    val bare = subtitle.replace(EpisodeCode, "").let { if (title.isBlank()) it else it.replace(title, "") }
    // Only spaces and these separators are trimmed, and only at the ends.
    return bare.trim(' ', '•', '-', '–', '|', ':', '.')
}
