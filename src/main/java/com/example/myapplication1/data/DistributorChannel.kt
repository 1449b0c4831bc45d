package com.example.myapplication1.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * The distributor's Channel: a slideshow of pictures the service names. Null while there is none
 * (no service named, or no slides), which hides the Channel lane.
 */
object DistributorChannel {
    /** Each slide is shown for [seconds] before the next; [slides] are picture addresses. */
    data class Channel(val title: String?, val slides: List<String>, val seconds: Int)

    private const val DEFAULT_SECONDS = 8

    private val _channel = MutableStateFlow<Channel?>(null)
    val channel: StateFlow<Channel?> = _channel.asStateFlow()

    /** Asks the service for the Channel again; when it can't be reached the shown one stays. */
    suspend fun refresh() {
        val answer = DistributorService.getObject("channel") ?: return
        val list = answer.optJSONArray("slides") ?: JSONArray()
        val slides = List(list.length(), list::optString).filter { it.isNotBlank() }
        // The slideshow needs at least one slide; without any there is no Channel.
        _channel.value = if (slides.isEmpty()) null else Channel(
            title = answer.optString("title").ifBlank { null },
            slides = slides,
            seconds = answer.optInt("seconds", DEFAULT_SECONDS),
        )
    }
}
