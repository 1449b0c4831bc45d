/*
 * Passes a subset of ExoPlayer analytics callbacks to an optional PlaybackHealthMonitor. When the
 * monitor is null, every callback does nothing. Each event maps to one monitor call: dropped
 * frames, load errors, video codec errors, bandwidth estimates and stream bitrate.
 */
package com.example.myapplication1.ui.player

import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData

import java.io.IOException

internal class ExoAnalyticsListener(
    private val health: PlaybackHealthMonitor?,
) : AnalyticsListener {
    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long,
    ) {
        // The first argument is always 0 here, and the dropped count goes second.
        health?.frames(0, droppedFrames)
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        // Cancelled loads are ignored, so only loads that really failed are counted.
        if (!wasCanceled) health?.loadError()
    }

    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
        health?.decoderError()
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long,
    ) {
        health?.throughput(bitrateEstimate)
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // Format.bitrate is Format.NO_VALUE (-1) when unknown, and that value is passed on
        // unchanged.
        health?.streamBitrate(format.bitrate.toLong())
    }
}
