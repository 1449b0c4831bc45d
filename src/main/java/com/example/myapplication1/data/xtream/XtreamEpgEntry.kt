package com.example.myapplication1.data.xtream

/** An EPG programme entry. */
data class XtreamEpgEntry(
    val title: String,
    val description: String?,
    val startMs: Long,
    val endMs: Long,
)
