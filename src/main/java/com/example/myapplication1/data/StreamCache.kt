package com.example.myapplication1.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Job

/** Where the start of a stream is kept while it warms up; leaving a title stops the warming. */
object StreamCache {
    private var dir: File? = null
    private var warming: Job? = null

    fun bind(context: Context) {
        dir = File(context.applicationContext.cacheDir, "streams").apply { mkdirs() }
    }

    fun stopWarming() {
        warming?.cancel()
        warming = null
    }
}
