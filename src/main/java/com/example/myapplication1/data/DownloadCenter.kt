package com.example.myapplication1.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import android.widget.Toast
import com.example.myapplication1.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Downloads for offline viewing — real, resumable ones.
 *
 *  - Resume by byte range (`Range: bytes=<have>-`, and only a `206` is believed).
 *    A dropped connection continues where it was instead of starting over.
 *  - Bounded retries with a pause, so a transient drop is an event and not a
 *    lost file.
 *  - Fail soft: when something actually goes wrong we toast and remove the file.
 */
class DownloadCenter(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    private var app: Context? = null
    private var prefs: SharedPreferences? = null
    private var entries = LinkedHashMap<String, DownloadEntry>()
    private val jobs = LinkedHashMap<String, Job>()

    /** One voice to the user, on any thread. */
    private fun say(message: String) {
        val context = app ?: return
        // Toasts must be shown from the main looper, whatever thread calls this.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    private val _library = MutableStateFlow<List<DownloadEntry>>(emptyList())
    val library: StateFlow<List<DownloadEntry>> = _library.asStateFlow()

    private val _states = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    val states: StateFlow<Map<String, DownloadState>> = _states.asStateFlow()

    /** Picks up anything that was in flight when the process died. */
    fun bind(context: Context) {
        val appContext = context.applicationContext
        app = appContext
        val store = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = store

        // Runs before `read`, so the stored entries are read in their current form.
        SecretBox.migrate(store, PREFS)

        // Rows that fail to parse or fail the path check are simply absent from the result.
        entries = read(store)
        // Only finished entries with a missing file are dropped. An unfinished one may have no
        // file yet and will be fetched again.
        reconcile()
        publish()

        // Entries that were neither done nor paused come back as Downloading and restart. Paused
        // ones wait for the user.
        entries.values
            .filter { it.state is DownloadState.Downloading }
            .forEach { resume(it) }
    }

    /** The state of one title — what the button should show. */
    fun stateOf(titleId: String): DownloadState = _states.value[titleId] ?: DownloadState.Idle

    /** Where a downloaded file is, if it is still there to be played. */
    fun fileFor(titleId: String): File? {
        val entry = entries[titleId] ?: return null
        if (entry.state != DownloadState.Downloaded) return null
        val file = entry.file
        // A zero-length file counts as missing.
        return if (file.exists() && file.length() > 0) file else null
    }

    /** Plays the downloaded file of [titleId]; null when it isn't there to be played. */
    fun playbackRequest(titleId: String): PlaybackRequest? {
        val file = fileFor(titleId) ?: return null
        val entry = entries[titleId] ?: return null
        return PlaybackRequest(title = entry.title, subtitle = entry.subtitle, url = entry.url, localFile = file.path)
    }

    /**
     * Free space on the download volume, for the sheet to judge a file against.
     *
     * Computed on demand and never cached.
     */
    fun freeBytes(): Long {
        val path = downloadDir() ?: return 0L
        // An unreadable volume reports 0 free bytes.
        return runCatching { StatFs(path.path).availableBytes }.getOrDefault(0L)
    }

    /** The one tap a card has: start, stop, hold off, or give it up. */
    fun toggle(request: DownloadRequest) {
        when (stateOf(request.id)) {
            DownloadState.Idle -> start(request)
            is DownloadState.Downloading -> remove(request.id)      // stop: the part file goes too
            is DownloadState.Paused -> resumeDownload(request.id)
            DownloadState.Downloaded -> remove(request.id)
        }
    }

    /** Hold it — the file stays, the connection lets go. */
    @Synchronized
    fun pause(titleId: String) {
        val entry = entries[titleId] ?: return
        if (entry.state == DownloadState.Downloaded) return
        // The part file is left on disk, so `fetch` resumes from its length. The cancelled job
        // stays in `jobs` until `resume` has waited for it.
        jobs[titleId]?.cancel()
        entries[titleId] = entry.copy(state = DownloadState.Paused(entry.fraction))
        write(); publish()
    }

    /** Carry on from wherever the bytes stopped. */
    @Synchronized
    fun resumeDownload(titleId: String) {
        val entry = entries[titleId] ?: return
        if (entry.state !is DownloadState.Paused) return
        val active = entry.copy(state = DownloadState.Downloading(entry.fraction))
        entries[titleId] = active
        write(); publish()
        resume(active)
    }

    /**
     * The button a card shows, once there is nothing to weigh: toggle the file
     * in, or say the row gave us nowhere to put it.
     */
    fun toggleOrExplain(url: String?, request: (String) -> DownloadRequest) {
        if (url.isNullOrBlank()) {
            say(SettingsStore.text(R.string.no_download_file))
        } else {
            toggle(request(url))
        }
    }

    /** Take the file away — the only end a download has when the user stops it. */
    @Synchronized
    fun remove(titleId: String) {
        jobs[titleId]?.cancel()
        entries.remove(titleId)?.let { runCatching { it.file.delete() } }
        write(); publish()
    }

    // ---------------------------------------------------------------- engine

    @Synchronized
    private fun start(request: DownloadRequest) {
        val root = downloadDir()
        if (root == null) {
            Log.w(TAG, "No external files directory; nothing can be held offline.")
            say(SettingsStore.text(R.string.no_storage))
            return
        }
        val target = File(root, fileNameOf(request))
        // A fresh start never builds on old bytes. `fetch` would otherwise read an old file's
        // length as a resume point.
        runCatching { if (target.exists()) target.delete() }
        val created = DownloadEntry(
            id = request.id,
            title = request.title,
            subtitle = request.subtitle,
            url = request.url,
            posterUrl = request.posterUrl,
            path = target.path,
            bytes = 0L,
            totalBytes = 0L,
            state = DownloadState.Downloading(-1f),
            group = request.group,
        )
        entries[request.id] = created
        write()
        publish()
        resume(created)
    }

    @Synchronized
    private fun resume(entry: DownloadEntry) {
        // Cancel any earlier job for this id first, and wait for it to end, so two coroutines
        // never write to the same file.
        val earlier = jobs.remove(entry.id)?.apply { cancel() }
        jobs[entry.id] = scope.launch {
            earlier?.join()
            val outcome = runCatching { transfer(entry) }
            when (val error = outcome.exceptionOrNull()) {
                null -> finish(entry.id)
                is CancellationException -> Unit   // paused or removed on purpose
                else -> {
                    val why = error.javaClass.simpleName
                    Log.w(TAG, "Download of ${entry.title} stopped: $why")
                    // Forget the entry and its partial file, so a dead title
                    // does not come back on the next launch.
                    synchronized(this@DownloadCenter) {
                        entries.remove(entry.id)
                        runCatching { entry.file.delete() }
                        jobs.remove(entry.id)
                        write(); publish()
                    }
                    say(SettingsStore.text(R.string.download_failed, entry.title))
                }
            }
        }
    }

    /** Copy bytes until the file is whole, retrying from wherever it stopped. */
    private suspend fun transfer(source: DownloadEntry) {
        var attempts = 0
        while (true) {
            val before = source.file.length()
            try {
                fetch(source)
                return
            } catch (error: IOException) {
                // Progress made this try is not counted against the next one —
                // a long download over a weak link should never run out of lives.
                attempts = if (source.file.length() > before) 0 else attempts + 1
                if (attempts >= RETRY_LIMIT) throw error
                Log.w(TAG, "Retrying ${source.title} after ${error.javaClass.simpleName}")
                delay(RETRY_DELAY_MS)
            }
        }
    }

    /** One connection's worth of bytes, appended to what is already there when the server honours the range. */
    private suspend fun fetch(source: DownloadEntry) {
        val target = source.file
        target.parentFile?.mkdirs()
        // The resume point is the length on disk, so bytes written before a crash or pause still
        // count.
        val start = if (target.exists()) target.length() else 0L
        val request = Request.Builder()
            .url(source.url)
            .header("User-Agent", SettingsStore.userAgent())
            .apply { if (start > 0L) header("Range", "bytes=$start-") }
            .build()

        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            // A server that ignores the Range header answers 200 and sends the
            // whole file; appending that to a part file doubles it, so start over.
            val resuming = start > 0L && response.code == HTTP_PARTIAL
            val body = response.body ?: error("empty response")
            val remaining = body.contentLength()
            // Total is the full file size. Resuming from 1000 bytes with 500 left gives 1500; a
            // plain 200 gives just the body length; an unknown or zero length gives -1.
            val total = if (remaining > 0) start.takeIf { resuming }?.plus(remaining) ?: remaining else -1L

            var written = if (resuming) start else 0L
            var lastPublished = 0L
            // Append only on a real 206. Otherwise the stream truncates the part file, and
            // `written` restarts at 0 to match.
            FileOutputStream(target, resuming).use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    while (true) {
                        // Cancellation is checked once per buffer, so a pause or remove stops the
                        // copy within one read of up to 128 KiB.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        written += read
                        val now = System.currentTimeMillis()
                        // Progress is published at most every 400 ms. A fast link would otherwise
                        // push a new list for every buffer.
                        if (now - lastPublished >= PUBLISH_EVERY_MS) {
                            lastPublished = now
                            note(source.id, written, total)
                        }
                    }
                }
            }
            // The last value goes out here, even if it came within 400 ms of the previous one.
            note(source.id, written, total)
        }
    }

    @Synchronized
    private fun note(id: String, written: Long, total: Long) {
        // Progress from a job whose entry was already removed, or paused while a read was in
        // flight, is ignored.
        val current = entries[id]?.takeIf { it.state is DownloadState.Downloading } ?: return
        entries[id] = current.copy(
            bytes = written,
            totalBytes = total.coerceAtLeast(0L),
            state = DownloadState.Downloading(if (total > 0) written.toFloat() / total else -1f),
        )
        publish()
    }

    @Synchronized
    private fun finish(id: String) {
        jobs.remove(id)
        // Also returns if the entry was removed as the copy finished.
        val current = entries[id] ?: return
        val kept = keep(current)
        entries[id] = current.copy(
            path = kept.path,
            bytes = kept.length().takeIf { it > 0 } ?: current.bytes,
            state = DownloadState.Downloaded,
        )
        write(); publish()
    }

    /** Forget anything whose file is no longer there. */
    private fun reconcile() {
        val orphaned = entries.values
            .filter { it.state == DownloadState.Downloaded && !it.file.exists() }
            .map { it.id }
        if (orphaned.isEmpty()) return
        orphaned.forEach { entries.remove(it) }
        write()
    }

    /**
     * Moves a finished file into the kept directory, falling back to a copy,
     * and to the original file if both fail.
     */
    private fun keep(entry: DownloadEntry): File {
        val unfinished = entry.file
        val dir = keepDir() ?: return unfinished

        // No change = no rename, no rewrite, no second copy.
        var dest = File(dir, unfinished.name)
        // The file is already in the kept directory, or there is nothing to move.
        if (!unfinished.exists() || unfinished.path == dest.path) return unfinished

        runCatching { if (dest.exists()) dest.delete() }
        // Rename first. Copy and delete only when rename fails, for example across volumes. If
        // both fail, the entry keeps pointing at the original.
        val moved = runCatching { unfinished.renameTo(dest) }.getOrDefault(false)
            || runCatching { unfinished.copyTo(dest, overwrite = true).also { unfinished.delete() } }
                .isSuccess
        if (moved) return dest

        // The move failed; keep the original.
        return unfinished
    }

    /**
     * Whether a path is one of OURS: a stored entry is accepted only if its
     * file sits in one of the directories this app writes downloads to.
     *
     * Those are matched by canonical path, with a trailing separator, so a
     * sibling directory that merely starts with the same characters
     * (`held-evil`) does not pass as the real one, and a `..` does not walk out.
     */
    private fun held(path: String): Boolean {
        val roots = listOfNotNull(downloadDir(), keepDir())
            .mapNotNull { runCatching { it.canonicalPath }.getOrNull() }
        if (roots.isEmpty()) return false
        val candidate = runCatching { File(path).canonicalPath }.getOrNull() ?: return false
        return roots.any { candidate.startsWith(it + File.separator) }
    }

    /** Where a finished file goes, and is played from. */
    private fun keepDir(): File? {
        // Without external storage there is no kept directory, and `keep` leaves the file where it
        // is.
        val root = app?.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: return null
        return File(root, KEEP_DIR).also { it.mkdirs() }
    }

    private fun downloadDir(): File? {
        app?.getExternalFilesDir(Environment.DIRECTORY_MOVIES)?.let { return it }
        // Internal storage is the fallback. `held` checks against whichever of the two this
        // returns.
        return app?.filesDir?.let { File(it, "downloads").apply { mkdirs() } }
    }

    private fun fileNameOf(request: DownloadRequest): String {
        // The stable key, sanitised.
        val base = request.id.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // "film.mkv" gives "mkv". "film.mp4?x=1" or a URL with no dot fails the check and falls
        // back to "mp4".
        val tail = request.url.substringAfterLast('.', "")
            .takeIf { it.isNotBlank() && it.length <= 4 && it.all(Char::isLetterOrDigit) }
            ?: "mp4"
        return "$base.$tail"
    }

    @Synchronized
    private fun publish() {
        _library.value = entries.values.toList()
        _states.value = entries.mapValues { it.value.state }
    }

    // ----------------------------------------------------------------- store

    private fun read(store: SharedPreferences): LinkedHashMap<String, DownloadEntry> {
        // A missing store or a value SecretBox cannot open gives an empty library.
        val raw = SecretBox.open(store.getString(KEY_ENTRIES, null)) ?: return LinkedHashMap()
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return LinkedHashMap()
        return LinkedHashMap<String, DownloadEntry>().apply {
            for (id in json.keys()) {
                val row = json.optJSONObject(id) ?: continue
                // A row whose path is outside the download or kept directories is skipped, as is
                // one with no URL.
                val path = row.optString("path").takeIf { it.isNotBlank() && held(it) } ?: continue
                val url = row.optString("url").takeIf { it.isNotBlank() } ?: continue
                put(id, DownloadEntry(
                    id = id,
                    title = row.optString("title"),
                    subtitle = row.optString("subtitle"),
                    url = url,
                    posterUrl = row.optString("poster").takeIf { it.isNotBlank() },
                    path = path,
                    group = row.optString("group").takeIf { it.isNotBlank() },
                    bytes = row.optLong("bytes"),
                    totalBytes = row.optLong("total"),
                    state = when {
                        row.optBoolean("done") -> DownloadState.Downloaded
                        // The fraction is not stored, so a restored pause shows an unknown
                        // fraction.
                        row.optBoolean("paused") -> DownloadState.Paused(-1f)
                        else -> DownloadState.Downloading(-1f)
                    },
                ))
            }
        }
    }

    @Synchronized
    private fun write() {
        val json = JSONObject()
        entries.forEach { (id, e) ->
            json.put(id, JSONObject().apply {
                put("title", e.title)
                put("subtitle", e.subtitle)
                put("url", e.url)
                put("poster", e.posterUrl.orEmpty())
                put("path", e.path)
                put("bytes", e.bytes)
                put("total", e.totalBytes)
                e.group?.let { put("group", it) }
                // The three states are kept as two flags. An entry that is neither done nor paused
                // reads back as in flight.
                put("done", e.state == DownloadState.Downloaded)
                put("paused", e.state is DownloadState.Paused)
            })
        }
        // Before `bind`, `prefs` is null and nothing is saved.
        prefs?.edit()?.putString(KEY_ENTRIES, SecretBox.seal(json.toString()))?.apply()
    }

    companion object {
        private const val PREFS = "mood_downloads"
        private const val KEY_ENTRIES = "entries"
        private const val KEEP_DIR = "held"
        private const val TAG = "MoodDownloads"

        private const val BUFFER_BYTES = 128 * 1024
        private const val PUBLISH_EVERY_MS = 400L
        private const val RETRY_LIMIT = 4
        private const val RETRY_DELAY_MS = 3_000L
        private const val HTTP_PARTIAL = 206

        private val http = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        /**
         * One instance per process. It does nothing lasting until `bind` supplies a context.
         */
        val shared = DownloadCenter()
    }
}
