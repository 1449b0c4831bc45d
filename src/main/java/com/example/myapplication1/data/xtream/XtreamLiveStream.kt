package com.example.myapplication1.data.xtream

/** A live channel of an Xtream line. */
data class XtreamLiveStream(
    val streamId: Int,
    val name: String,
    val icon: String?,
    val categoryId: String?,
    val epgChannelId: String?,
    val number: Int,
)
