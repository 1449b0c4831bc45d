package com.example.myapplication1.data

/** What the player needs to start a stream. */
data class PlaybackRequest(
    val title: String,
    val subtitle: String,
    val url: String,
    /** Alternate container form (.m3u8 / .ts) of the same live stream, or null. */
    val fallbackUrl: String? = null,
    val isLive: Boolean = false,
    /** Stream id, logo, number and group are only set for live requests. */
    val streamId: Int? = null,
    val logoUrl: String? = null,
    val channelNumber: Int? = null,
    val group: String? = null,
    val localFile: String? = null,
)
