package com.example.myapplication1.data.xtream

/** A panel category: its id and display name. */
data class XtreamCategory(val id: String, val name: String)
