package com.example.myapplication1.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/** The distributor's messages, shown by the top bar's ticker. Empty while no service is named. */
object MessageBoard {
    private val _messages = MutableStateFlow<List<String>>(emptyList())
    val messages: StateFlow<List<String>> = _messages.asStateFlow()

    /** Asks the service for its messages again; when it can't be reached the shown ones stay. */
    suspend fun refresh() {
        val answer = DistributorService.getObject("messages") ?: return
        val list = answer.optJSONArray("messages") ?: JSONArray()
        _messages.value = List(list.length(), list::optString)
    }
}
