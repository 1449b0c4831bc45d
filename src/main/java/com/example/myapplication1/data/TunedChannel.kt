/*
 * Pairs a playback request with its channel number among the total channels.
 */
package com.example.myapplication1.data

data class TunedChannel(
    val request: PlaybackRequest,
    val number: Int,
    val total: Int,
) {
    val alone: Boolean get() = total < 2
}
