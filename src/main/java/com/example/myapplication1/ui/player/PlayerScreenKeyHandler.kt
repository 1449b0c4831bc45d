/*
 * Routes each remote key press through a fixed chain of checks. A key-up can only end a held-arrow
 * scrub. Key-downs are then captured, in this order, by the exit confirmation, the option picker,
 * the episode strip, the quick bar and the channel browser, and each returns before the next is
 * checked. Only when none of those is open do the default playback keys run. Every decision reads
 * and writes the Compose state holders passed in, and the private wrappers bind those holders to
 * PlayerScreen's shared helpers so call sites pass only a direction, offset or target.
 */
package com.example.myapplication1.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.TunedChannel

/**
 * Handles the remote's key events for the player screen.
 *
 * The class is not @Composable, but it gets the same state objects that
 * PlayerScreen reads, so every change shows in recomposition.
 * Returns true if the event is consumed.
 */
internal class PlayerScreenKeyHandler(
    // PlayerScreen's parameters.
    private val episodes: () -> List<PlaybackRequest>,
    private val nextUp: Boolean,
    private val onPickChannel: ((List<MediaItem>, MediaItem) -> TunedChannel?)?,
    private val hasPrevEpisode: Boolean,
    private val hasNextEpisode: Boolean,
    private val steppingEpisodes: Boolean,

    // Player state that each input event reads or writes.
    private val holdDirState: MutableIntState,
    private val scrubMsState: MutableLongState,
    private val durationMsState: MutableLongState,
    private val positionMsState: MutableLongState,
    private val seekTargetMsState: MutableState<Long?>,
    private val seekWaitTicksState: MutableIntState,
    private val seekRequestState: MutableState<SeekRequest>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val lastInputState: MutableIntState,
    private val backOnKeyDownState: MutableState<Boolean>,
    private val confirmingExitState: MutableState<Boolean>,
    private val onExit: () -> Unit,
    private val resumeAfterAskState: MutableState<Boolean>,
    private val playingState: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
    private val pickingState: MutableState<QuickItem?>,
    private val episodesOpenState: MutableState<Boolean>,
    private val quickBarState: MutableState<Boolean>,
    private val browsingState: MutableState<Boolean>,
    private val nextUpDismissedState: MutableState<Boolean>,
    private val zoneState: MutableState<PlayerZone>,
    private val currentState: MutableState<PlaybackRequest>,
    private val controlsState: MutableState<PlaybackControls>,
    private val aspectNames: Map<AspectMode, String>,
    private val aspectRatioState: MutableState<AspectMode>,
    private val pickIndexState: MutableIntState,
    private val episodeIndexState: MutableIntState,
    private val channelState: MutableState<TunedChannel>,
    private val onTune: (Int) -> TunedChannel?,
    private val urlState: MutableState<String>,
    private val engineState: MutableState<PlaybackEngine>,
    private val fellBackState: MutableState<Boolean>,
    private val asHlsState: MutableState<Boolean>,
    private val failedState: MutableState<Boolean>,
    private val formatState: MutableState<StreamFormat>,
    private val quickItemState: MutableState<QuickItem>,
    private val lineUpState: MutableState<List<CatalogCategory>>,
    private val categoryIndexState: MutableIntState,
    private val browserColumnState: MutableState<BrowserColumn>,
    private val channelIndexState: MutableIntState,
    private val browserPlacedState: MutableState<Boolean>,
    private val buttonState: MutableState<PlayerButton>,
    private val buttons: List<PlayerButton>,
) : (KeyEvent) -> Boolean {

    // Each delegated property reads or writes the holder's value on every access, so an assignment
    // here is the same change PlayerScreen recomposes from; the ones declared val are only read by
    // this handler.
    private var holdDir by holdDirState
    private val scrubMs by scrubMsState
    private var backOnKeyDown by backOnKeyDownState
    private val confirmingExit by confirmingExitState
    private var picking by pickingState
    private var pickIndex by pickIndexState
    private var episodesOpen by episodesOpenState
    private var episodeIndex by episodeIndexState
    private var quickBar by quickBarState
    private var quickItem by quickItemState
    private var browsing by browsingState
    private val lineUp by lineUpState
    private var categoryIndex by categoryIndexState
    private var browserColumn by browserColumnState
    private var channelIndex by channelIndexState
    private val controlsVisible by controlsVisibleState
    private var playing by playingState
    private val current by currentState
    private var zone by zoneState
    private val button by buttonState

    // Short forms of PlayerScreen's shared helpers with the state they need.
    private fun showControls() {
        // Nearly every branch that changes the screen ends here, so a key press also brings the
        // controls back.
        controlsVisibleState.showControls(lastInputState)
    }

    private fun tune(dir: Int) {
        // Called with -1 for previous and 1 for next, both for live channel stepping and for the
        // episode buttons and the next-up press.
        tune(
            onTune, urlState, currentState, positionMsState, durationMsState, channelState, engineState,
            fellBackState, asHlsState, failedState, formatState, seekTargetMsState, seekWaitTicksState,
            seekRequestState, holdDirState, playingState, controlsVisibleState, lastInputState, dir,
        )
    }

    private fun seekTo(target: Long) {
        // Target is an absolute position in milliseconds: 0 for restart, or scrubMs when a held
        // arrow is released.
        seekTo(durationMsState, positionMsState, seekTargetMsState, seekWaitTicksState, seekRequestState, target)
    }

    private fun seekBy(delta: Long) {
        // Delta is relative in milliseconds; every caller here passes plus or minus 10_000, a
        // ten-second jump.
        seekBy(positionMsState, durationMsState, seekTargetMsState, seekWaitTicksState, seekRequestState, delta)
    }

    // The repeat flag lets the helper tell a first press (repeatCount 0) from auto-repeat while
    // the arrow is held.
    private fun arrow(dir: Int, repeat: Boolean) {
        arrow(
            buttons, zoneState, holdDirState, positionMsState, scrubMsState, durationMsState, seekTargetMsState,
            seekWaitTicksState, seekRequestState, buttonState, controlsVisibleState, lastInputState, dir, repeat,
        )
    }

    // Returning true consumes the event; false leaves it for other handlers, which happens for
    // some keys in the quick bar, browser, live and unknown-key cases.
    override fun invoke(event: KeyEvent): Boolean {
        val arrowKey = event.key == Key.DirectionLeft || event.key == Key.DirectionRight
        // A key-up is consumed only when it releases left or right during a scrub; all other
        // key-ups return false.
        if (event.type == KeyEventType.KeyUp) {
            // Releasing the arrow ends the held-arrow scrub.
            if (holdDir != 0 && arrowKey) {
                // Clearing holdDir ends the scrub and scrubMs becomes the committed seek, e.g.
                // holding right until scrubMs reads 90_000 then releasing seeks to 90 seconds.
                holdDir = 0
                seekTo(scrubMs)
                showControls()
                return true
            }
            return false
        }
        // Event types other than KeyUp and KeyDown are ignored.
        if (event.type != KeyEventType.KeyDown) return false
        // Set on every Back or Escape key-down, whichever branch then handles it; this handler
        // never clears it.
        if (event.key == Key.Back || event.key == Key.Escape) backOnKeyDown = true
        // While exit confirmation shows, only Back or Escape reach back(); every other key returns
        // false unconsumed and no later branch runs.
        if (confirmingExit) {
            return when (event.key) {
                Key.Back, Key.Escape -> {
                    back(
                        nextUp, onExit, confirmingExitState, resumeAfterAskState, playingState, focusRequester,
                        pickingState, episodesOpenState, controlsVisibleState, lastInputState, quickBarState,
                        browsingState, holdDirState, nextUpDismissedState, zoneState, currentState,
                    )
                    true
                }
                else -> false
            }
        }
        val repeat = event.nativeKeyEvent.repeatCount > 0
        val open = picking
        if (open != null) {
            // The option list is rebuilt on each event and here only bounds downward movement.
            val opts = choicesOf(controlsState, aspectNames, aspectRatioState, open)
            when (event.key) {
                Key.DirectionUp ->
                    pickIndex = (pickIndex - 1).coerceAtLeast(0)
                Key.DirectionDown ->
                    pickIndex = (pickIndex + 1).coerceAtMost((opts.size - 1).coerceAtLeast(0))
                Key.DirectionCenter, Key.Enter ->
                    choose(
                        controlsState, aspectNames, aspectRatioState, pickingState, controlsVisibleState,
                        lastInputState, open, pickIndex,
                    )
                // Back closes the picker without choosing; every key is consumed while the picker
                // is open.
                Key.Back, Key.Escape -> picking = null
            else -> Unit
            }
            return true
        }
        if (episodesOpen) {
            // episodes() is called again on every key, so the bound follows the current list.
            val count = episodes().size
            when (event.key) {
                Key.DirectionUp, Key.Back, Key.Escape -> {
                    episodesOpen = false
                    showControls()
                }
                Key.DirectionLeft, Key.DirectionRight -> {
                    val dir = if (event.key == Key.DirectionLeft) -1 else 1
                    // coerceIn throws when max is below min, so the floor at 0 avoids that on an
                    // empty list; with 5 episodes, index 4 plus 1 stays 4.
                    episodeIndex = (episodeIndex + dir).coerceIn(0, (count - 1).coerceAtLeast(0))
                }
                // Plays whichever episode is highlighted.
                Key.DirectionCenter, Key.Enter -> playEpisode(
                    episodesOpenState, channelState, onTune, urlState, currentState, positionMsState,
                    durationMsState, engineState, fellBackState, asHlsState, failedState, formatState,
                    seekTargetMsState, seekWaitTicksState, seekRequestState, holdDirState, playingState,
                    controlsVisibleState, lastInputState, episodeIndex,
                )
            else -> Unit
            }
            // The strip swallows every key, including ones it does nothing with.
            return true
        }
        if (quickBar) {
            return when (event.key) {
                Key.DirectionLeft, Key.DirectionRight -> {
                    val dir = if (event.key == Key.DirectionLeft) -1 else 1
                    val deck = QuickItem.entries
                    // Order follows QuickItem.entries and stops at both ends without wrapping, so
                    // Left on the first item keeps it selected.
                    quickItem = deck[(deck.indexOf(quickItem) + dir).coerceIn(0, deck.lastIndex)]
                    showControls()
                    true
                }
                Key.DirectionCenter, Key.Enter -> {
                    // Opens the option picker for the highlighted quick item.
                    openPicker(
                        quickItemState, controlsState, aspectNames, aspectRatioState, pickIndexState, pickingState,
                        controlsVisibleState, lastInputState, quickItem,
                    )
                    true
                }
                // Up, Down and Back all just close the bar; any other key returns false
                // unconsumed.
                Key.DirectionUp -> {
                    quickBar = false
                    showControls()
                    true
                }
                Key.DirectionDown -> {
                    quickBar = false
                    showControls()
                    true
                }
                Key.Back, Key.Escape -> {
                    quickBar = false
                    showControls()
                    true
                }
                else -> false
            }
        }
        if (browsing) {
            // An out-of-range category index yields an empty channel list instead of failing.
            val channels = lineUp.getOrNull(categoryIndex)?.items ?: emptyList()
            when (event.key) {
                Key.DirectionUp, Key.DirectionDown -> {
                    val dir = if (event.key == Key.DirectionDown) 1 else -1
                    if (browserColumn == BrowserColumn.Categories) {
                        // The floor prevents coerceIn from throwing when the lineup is empty.
                        val next = (categoryIndex + dir).coerceIn(0, (lineUp.size - 1).coerceAtLeast(0))
                        // On a category change the channel list starts from the top.
                        if (next != categoryIndex) {
                            categoryIndex = next
                            channelIndex = 0
                        }
                    } else {
                        // Moves within the current category's channels, clamped to its ends.
                        channelIndex = (channelIndex + dir).coerceIn(0, (channels.size - 1).coerceAtLeast(0))
                    }
                }
                Key.DirectionLeft -> browserColumn = BrowserColumn.Categories
                Key.DirectionRight -> browserColumn = BrowserColumn.Channels
                // In the category column, a press only moves focus to the channel column; in the
                // channel column it tunes the highlighted channel.
                Key.DirectionCenter, Key.Enter ->
                    if (browserColumn == BrowserColumn.Categories) {
                        browserColumn = BrowserColumn.Channels
                    } else {
                        pickChannel(
                            onPickChannel, lineUpState, categoryIndexState, channelIndexState, currentState,
                            browsingState, positionMsState, urlState, durationMsState, channelState, engineState,
                            fellBackState, asHlsState, failedState, formatState, seekTargetMsState,
                            seekWaitTicksState, seekRequestState, holdDirState, playingState, controlsVisibleState,
                            lastInputState, channelIndex,
                        )
                    }
                // Back closes the browser; keys not listed return false unconsumed.
                Key.Back, Key.Escape -> browsing = false
                else -> return false
            }
            return true
        }
        // When next-up is offered, a select press advances to the next item before any default key
        // handling.
        if (nextUp && (event.key == Key.DirectionCenter || event.key == Key.Enter)) {
            tune(1)
            return true
        }
        // With controls hidden, the first press of an arrow only reveals them. Auto-repeats fall
        // through, so a held arrow still scrubs or tunes.
        if (!controlsVisible && !repeat &&
            (arrowKey || event.key == Key.DirectionUp || event.key == Key.DirectionDown)
        ) {
            showControls()
            return true
        }
        when (event.key) {
            Key.MediaPlayPause -> {
                // Play/pause toggles whether or not the controls were visible.
                playing = !playing
                showControls()
            }

            Key.DirectionCenter, Key.Enter -> {
                // On live content with channel picking available, select opens the browser even
                // while the controls are hidden.
                if (current.isLive && onPickChannel != null) {
                    openBrowser(
                        controlsVisibleState, browserColumnState, currentState, lineUpState, categoryIndexState,
                        channelIndexState, browserPlacedState, browsingState,
                    )
                    return true
                }
                // While the controls are hidden, a press only shows them.
                if (controlsVisible) {
                    // A select press runs the focused button only on non-live content outside the
                    // Bar zone; on the bar or on live content it toggles play.
                    if (!current.isLive && zone != PlayerZone.Bar) {
                        if (button == PlayerButton.Rewind) {
                            seekBy(-10_000L)
                        } else if (button == PlayerButton.Forward) {
                            seekBy(10_000L)
                        } else if (button == PlayerButton.PrevEpisode) {
                            // When there is no previous episode, the press only shows the
                            // controls.
                            if (hasPrevEpisode) tune(-1)
                        } else if (button == PlayerButton.NextEpisode) {
                            if (hasNextEpisode) tune(1)
                        } else if (button == PlayerButton.Settings) {
                            // Settings opens the quick bar with Video preselected.
                            quickBar = true
                            quickItem = QuickItem.Video
                        } else if (button == PlayerButton.Restart) {
                            seekTo(0)
                        } else {
                            playing = !playing
                        }
                    } else playing = !playing
                }
                showControls()
            }
            Key.DirectionLeft ->
                if (current.isLive) { tune(-1); showControls() }
                else arrow(-1, repeat)
            Key.DirectionRight ->
                if (current.isLive) { tune(1); showControls() }
                else arrow(1, repeat)
            Key.MediaRewind -> {
                // Live content steps back a channel; other content jumps back 10 seconds.
                if (current.isLive) tune(-1) else seekBy(-10_000L)

                showControls()
            }
            Key.MediaFastForward -> {
                // Live content steps forward a channel; other content jumps ahead 10 seconds.
                if (current.isLive) tune(1) else seekBy(10_000L)

                showControls()
            }
            Key.DirectionUp -> {
                // On live content, Up shows the controls but returns false, so the event is not
                // consumed.
                if (current.isLive) { showControls(); return false }
                // On other content, Up moves focus to the seek bar.
                zone = PlayerZone.Bar

                showControls()
            }
            Key.DirectionDown -> {
                // Down opens the quick bar on live content. Otherwise it moves focus from the bar
                // to the buttons, and from the buttons it opens the episode strip only when
                // episodes can be stepped.
                if (current.isLive) { quickBar = true; quickItem = QuickItem.Video }
                else if (zone == PlayerZone.Bar) zone = PlayerZone.Buttons
                else if (steppingEpisodes) openEpisodes(
                    channelState, episodeIndexState, episodesOpenState, controlsVisibleState,
                )

                showControls()
            }
            // Channel switching works only on live TV; otherwise the key is not consumed.
            Key.ChannelUp -> { if (current.isLive) tune(1); showControls(); return current.isLive }
            Key.ChannelDown -> { if (current.isLive) tune(-1); showControls(); return current.isLive }
            Key.MediaNext -> { if (current.isLive) tune(1); showControls(); return current.isLive }
            // Unlike the other channel keys, these are always consumed: previous channel on live
            // content, restart on everything else.
            Key.MediaPrevious, Key.R -> { if (current.isLive) tune(-1) else seekTo(0); showControls() }
            // Back goes to the shared back() helper and is consumed.
            Key.Back, Key.Escape -> back(
                nextUp, onExit, confirmingExitState, resumeAfterAskState, playingState, focusRequester,
                pickingState, episodesOpenState, controlsVisibleState, lastInputState, quickBarState,
                browsingState, holdDirState, nextUpDismissedState, zoneState, currentState,
            )
            else -> {
                // Unhandled keys still reveal the controls but are passed on unconsumed.
                showControls()
                return false
            }
        }
        // Every branch that reaches this point consumed the key.
        return true
    }
}
