/*
 * Wraps playEpisode as a plain (Int) -> Unit, so a caller can pass one object instead of capturing
 * nineteen state holders. Each constructor argument is forwarded unchanged and in the same order,
 * with the episode index appended last. Because the holders themselves are passed rather than
 * their values, playEpisode's writes land in the host's state.
 */
package com.example.myapplication1.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.TunedChannel

// Opens a series episode by its index, passing along all the player state
// that playEpisode updates.
internal class PlayEpisodeAction(
    private val episodesOpen: MutableState<Boolean>,
    private val channel: MutableState<TunedChannel>,
    private val onTune: (Int) -> TunedChannel?,
    private val url: MutableState<String>,
    private val current: MutableState<PlaybackRequest>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val engine: MutableState<PlaybackEngine>,
    private val fellBack: MutableState<Boolean>,
    private val asHls: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val format: MutableState<StreamFormat>,
    private val seekTargetMs: MutableState<Long?>,
    private val seekWaitTicks: MutableIntState,
    private val seekRequest: MutableState<SeekRequest>,
    private val holdDir: MutableIntState,
    private val playing: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val lastInput: MutableIntState,
) : (Int) -> Unit {
    /**
     * The argument order must match playEpisode's parameter list. Several neighbours share a type,
     * such as the MutableState<Boolean> flags and the MutableLongState pair, so a swap would still
     * compile while writing to the wrong state.
     */
    override fun invoke(index: Int) = playEpisode(
        episodesOpen,
        channel,
        onTune,
        url,
        current,
        positionMs,
        durationMs,
        engine,
        fellBack,
        asHls,
        failed,
        format,
        seekTargetMs,
        seekWaitTicks,
        seekRequest,
        holdDir,
        playing,
        controlsVisible,
        lastInput,
        index,
    )
}
