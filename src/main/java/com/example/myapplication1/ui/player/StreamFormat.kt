/*
 * Holds display text for a stream's resolution, frame rate and audio, each defaulting to null.
 */
package com.example.myapplication1.ui.player

data class StreamFormat(
    val resolution: String? = null,
    val frameRate: String? = null,
    val audio: String? = null,
)
