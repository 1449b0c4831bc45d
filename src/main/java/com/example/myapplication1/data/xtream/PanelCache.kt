package com.example.myapplication1.data.xtream

import android.os.SystemClock
import android.util.Log
import com.example.myapplication1.data.SettingsStore
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/**
 * Last-good provider payloads on disk, one file per (key, action). The age
 * rides in the file's mtime; corrupt or unreadable files simply miss.
 */
object PanelCache {
    private const val DIR = "panel"
    private const val TAG = "MoodPanelCache"

    private fun dir(): File? = SettingsStore.cacheDir()?.let { File(it, DIR).apply { mkdirs() } }

    /** Catalogue actions that are kept on disk. */
    private val KEPT = setOf(
        "get_live_categories", "get_live_streams",
        "get_vod_categories", "get_vod_streams",
        "get_series_categories", "get_series",
    )

    fun keeps(action: String): Boolean = action in KEPT

    private fun fileFor(key: String, action: String): File? =
        dir()?.let { File(it, "${key.hashCode().toUInt().toString(16)}-$action.json") }

    /** Null when absent, stale beyond [freshForMs], or unreadable. */
    fun read(key: String, action: String, freshForMs: Long): String? {
        // A freshness window of zero or less turns reading off.
        if (freshForMs <= 0) return null
        val file = fileFor(key, action) ?: return null
        if (!file.isFile) return null
        // A file whose mtime lies in the future has a negative age and counts as fresh.
        val ageMs = System.currentTimeMillis() - file.lastModified()
        if (ageMs >= freshForMs) return null
        val body = runCatching { file.readText() }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: return null
        Log.i(TAG, "$action: ${body.length / 1024}KB from the box, ${ageMs / 1000}s old")
        return body
    }

    fun write(key: String, action: String, body: String) {
        val file = fileFor(key, action) ?: return
        runCatching { file.writeText(body) }
            .onFailure { Log.w(TAG, "$action: could not be kept — ${it.javaClass.simpleName}") }
    }

    /**
     * The parsed models kept beside the raw file. A format int leads every file;
     * any mismatch (or any truncation) is a clean miss.
     */
    fun <T> readModels(key: String, action: String, freshForMs: Long, readOne: (DataInputStream) -> T): List<T>? {
        if (freshForMs <= 0) return null
        val file = modelFileFor(key, action) ?: return null
        if (!file.isFile) return null
        if (System.currentTimeMillis() - file.lastModified() >= freshForMs) return null
        val started = SystemClock.elapsedRealtime()
        val models = runCatching {
            DataInputStream(file.inputStream().buffered(BUFFER)).use { input ->
                if (input.readInt() != MODEL_FORMAT) return null
                // The count is written ahead of the items. A short file throws on read, which
                // runCatching turns into a miss.
                List(input.readInt()) { readOne(input) }
            }
        }.getOrNull() ?: return null
        Log.i(TAG, "$action: ${models.size} models from the box in ${SystemClock.elapsedRealtime() - started}ms")
        return models
    }

    /**
     * Written via temp + rename so a failed write never leaves a torn file, and
     * the temp inherits the raw file's mtime so both share the same age.
     */
    fun <T> writeModels(key: String, action: String, items: List<T>, writeOne: (DataOutputStream, T) -> Unit) {
        val target = modelFileFor(key, action) ?: return
        val temp = File("${target.path}.part")
        runCatching {
            DataOutputStream(temp.outputStream().buffered(BUFFER)).use { out ->
                out.writeInt(MODEL_FORMAT)
                out.writeInt(items.size)
                items.forEach { writeOne(out, it) }
            }
            // Without a raw file, the temp keeps its own write time as its age.
            fileFor(key, action)?.takeIf { it.isFile }?.let { temp.setLastModified(it.lastModified()) }
            // A failed rename throws here, so the temp is deleted below.
            check(temp.renameTo(target))
        }.onFailure {
            temp.delete()
            Log.w(TAG, "$action: models could not be kept — ${it.javaClass.simpleName}")
        }
    }

    /**
     * Change this whenever the record layout changes, so older files are read as misses.
     */
    private const val MODEL_FORMAT = 1
    private const val BUFFER = 64 * 1024

    private fun modelFileFor(key: String, action: String): File? =
        dir()?.let { File(it, "${key.hashCode().toUInt().toString(16)}-$action.bin") }

    /** Drop every kept file for every account. Per-file failure just leaves that file behind. */
    fun clear() {
        // This also removes any leftover .part files.
        runCatching { dir()?.listFiles()?.forEach { it.delete() } }
    }
}
