package com.example.myapplication1.data

/** How a playlist's catch-up (archive) is offered; stored by name. */
enum class CatchUpMode { None }
