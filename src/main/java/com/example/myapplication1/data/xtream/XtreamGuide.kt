/*
 * Downloads the panel's XMLTV guide, keeps only programmes near the current time, and answers
 * now-and-next lookups for one channel. nowNext checks the empty-guide pause, then calls
 * ensureRead, which reloads under a mutex when the cache is empty or more than six hours old. read
 * fetches the body and detects gzip, and parse streams the XML into lists keyed by normalised
 * channel id and display name. The three volatile fields are written only inside the lock in
 * ensureRead, so nowNext can read them without taking it. xmltvTime turns XMLTV stamps into epoch
 * millis.
 */
package com.example.myapplication1.data.xtream

import android.util.Log
import android.util.Xml
import com.example.myapplication1.data.EpgEntry
import com.example.myapplication1.data.SettingsStore
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.xmlpull.v1.XmlPullParser
import java.util.Calendar
import java.util.TimeZone

/**
 * The panel's own guide, read from xmltv.php.
 */
class XtreamGuide(private val credentials: XtreamCredentials) {

    /**
     * Times are epoch millis from xmltvTime, which gives 0 for a stamp it cannot parse.
     */
    class Programme(val startMs: Long, val endMs: Long, val title: String, val description: String?)

    /**
     * Keys are key() of channel ids and display names, and several keys can point at the same
     * list.
     */
    @Volatile private var byChannel: Map<String, List<Programme>> = emptyMap()
    @Volatile private var readAt = 0L
    /** After an empty read the panel is taken to publish no guide, and no
     * new read is tried before this moment. */
    @Volatile private var emptyUntil = 0L
    private val lock = Mutex()

    /**
     * Of this channel, what airs now and what comes next.
     * Empty means the guide does not know, never that there is nothing.
     */
    suspend fun nowNext(epgChannelId: String?, channelName: String?): List<EpgEntry> {
        val now = System.currentTimeMillis()
        // While the pause set after an empty read lasts, the lookup returns empty and no download
        // is attempted.
        if (now < emptyUntil) return emptyList()
        ensureRead()
        // The guide id is tried first, and the channel name is used only when the id is null or
        // has no entry.
        val programmes = epgChannelId?.let { byChannel[key(it)] }
            ?: channelName?.let { byChannel[key(it)] }
            ?: return emptyList()
        // Drops programmes that have already ended, sorts by start and keeps up to NOW_AND_NEXT.
        // At 21:30, programmes 20–21, 21–22 and 22–23 give the last two.
        return programmes.asSequence()
            .filter { it.endMs > now }
            .sortedBy { it.startMs }
            .take(NOW_AND_NEXT)
            .map { EpgEntry(it.title, it.description, it.startMs, it.endMs) }
            .toList()
    }

    private suspend fun ensureRead() {
        val now = System.currentTimeMillis()
        if (byChannel.isNotEmpty() && now - readAt < KEEP_MS) return
        lock.withLock {
            if (byChannel.isNotEmpty() && System.currentTimeMillis() - readAt < KEEP_MS) return
            // Any exception from read becomes null and is handled the same way as an empty guide.
            val read = withContext(Dispatchers.IO) { runCatching { read() }.getOrNull() }
            // Counts failed reads too.
            readAt = System.currentTimeMillis()
            // An empty or failed read clears the cache and sets emptyUntil one hour after readAt,
            // so nowNext returns empty until then.
            if (read.isNullOrEmpty()) {
                byChannel = emptyMap()
                emptyUntil = readAt + RETRY_MS
                Log.i(TAG, "the panel publishes no guide")
            } else {
                byChannel = read
                emptyUntil = 0L
                Log.i(TAG, "${read.size} channels in the guide")
            }
        }
    }

    /**
     * Downloads xmltv.php. Whether the body is gzipped is decided by its
     * first two bytes, not by the headers.
     */
    private fun read(): Map<String, List<Programme>> {
        val conn = URL(credentials.xmltvUrl()).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", SettingsStore.userAgent())
        conn.setRequestProperty("Accept-Encoding", "gzip")
        return try {
            // A response outside 2xx gives an empty map, and the finally block still disconnects.
            if (conn.responseCode !in 200..299) {
                Log.i(TAG, "xmltv.php answered ${conn.responseCode}")
                return emptyMap()
            }
            Log.i(TAG, "xmltv.php: HTTP ${conn.responseCode}, ${conn.contentLength / 1024}KB, " +
                "${conn.contentType ?: "no type"}, ${conn.contentEncoding ?: "plain"}")
            // The two-byte pushback lets the first bytes be inspected and then returned to the
            // stream. The parser or GZIPInputStream therefore still reads the whole body, and 0x1f
            // 0x8b is the gzip magic number.
            val stream = PushbackInputStream(conn.inputStream, 2)
            val signature = ByteArray(2)
            val read = stream.read(signature)
            if (read > 0) stream.unread(signature, 0, read)
            val input: InputStream =
                if (read == 2 && signature[0] == 0x1f.toByte() && signature[1] == 0x8b.toByte()) {
                    GZIPInputStream(stream)
                } else {
                    stream
                }
            input.use { parse(it) }
        } catch (e: Exception) {
            // Only the exception class is logged, and the failure yields an empty map.
            Log.w(TAG, "xmltv.php: ${e.javaClass.simpleName}")
            emptyMap()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * We keep only a narrow window around now; a complete guide can be large.
     */
    private fun parse(stream: InputStream): Map<String, List<Programme>> {
        // Keeps programmes from two hours ago to twelve hours ahead. A programme is kept if it
        // overlaps that window (stop > from and start < to).
        val from = System.currentTimeMillis() - BEHIND_MS
        val to = System.currentTimeMillis() + AHEAD_MS
        val byId = HashMap<String, MutableList<Programme>>()
        val names = HashMap<String, MutableList<String>>()
        val parser = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            setInput(stream, null)
        }

        var channelId: String? = null
        var displayNameOf: String? = null
        var start = 0L
        var stop = 0L
        var title: String? = null
        var description: String? = null
        var inTitle = false
        var inDescription = false
        var inDisplayName = false
        // Counts kept programmes only. Parsing stops once MAX_PROGRAMMES have been kept, even if
        // the document continues.
        var seen = 0

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT && seen < MAX_PROGRAMMES) {
            when (event) {
                // A channel element records its id, and a display-name inside it turns on name
                // capture. Title and desc are captured only while a programme's channel attribute
                // is set.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "channel" -> displayNameOf = parser.getAttributeValue(null, "id")
                    "display-name" -> inDisplayName = displayNameOf != null
                    "programme" -> {
                        channelId = parser.getAttributeValue(null, "channel")
                        start = timeOf(parser.getAttributeValue(null, "start"))
                        stop = timeOf(parser.getAttributeValue(null, "stop"))
                        title = null
                        description = null
                    }
                    "title" -> inTitle = channelId != null
                    "desc" -> inDescription = channelId != null
                }
                XmlPullParser.TEXT -> when {
                    // Blank names are skipped. A channel can collect several display names.
                    inDisplayName -> if (displayNameOf != null) {
                        parser.text?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let {
                            names.getOrPut(displayNameOf) { mutableListOf() }.add(it)
                        }
                    }
                    inTitle -> title = parser.text?.trim()
                    inDescription -> description = parser.text?.trim()
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "channel" -> displayNameOf = null
                    "display-name" -> inDisplayName = false
                    "title" -> inTitle = false
                    "desc" -> inDescription = false
                    "programme" -> {
                        val id = channelId
                        val name = title
                        // Example: at 12:00, from is 10:00 and to is 24:00. A 09:00–10:30
                        // programme is kept, and one from 00:30 to 01:00 the next day is dropped.
                        // A stop of 0 from an unparsable stamp always fails stop > from.
                        if (id != null && !name.isNullOrBlank() && stop > from && start < to) {
                            byId.getOrPut(id) { mutableListOf() }.add(
                                Programme(start, stop, name, description?.takeIf { it.isNotBlank() })
                            )
                            seen++
                        }
                        // Clearing the channel stops titles and descriptions outside a programme
                        // from being captured.
                        channelId = null
                    }
                }
            }
            event = parser.next()
        }
        Log.i(TAG, "read $seen programmes and ${names.size} channel names")

        if (byId.isEmpty()) return emptyMap()
        // Channels are found by their id and also by each of their display names.
        val out = HashMap<String, List<Programme>>(byId.size * 2)
        // Id keys are stored with a plain put, so they replace an earlier name key that collides.
        // Name keys use putIfAbsent and never replace an existing key.
        for ((id, programmes) in byId) {
            out[key(id)] = programmes
            names[id]?.forEach { name -> out.putIfAbsent(key(name), programmes) }
        }
        Log.i(TAG, "${seen} programmes on ${byId.size} channels, ${out.size} ways to find them")
        return out
    }

    private fun timeOf(raw: String?): Long = xmltvTime(raw)

    private companion object {
        const val TAG = "MoodGuide"
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 60_000
        const val MAX_PROGRAMMES = 150_000
        const val BEHIND_MS = 2L * 60 * 60 * 1000
        const val AHEAD_MS = 12L * 60 * 60 * 1000
        const val KEEP_MS = 6L * 60 * 60 * 1000
        /** After an empty read we do not ask again for an hour. */
        const val RETRY_MS = 60L * 60 * 1000
        const val NOW_AND_NEXT = 4
    }
}

/** Collapses a display name / XMLTV id to a join key: lowercased, with whitespace and
 *  separator characters (`._-|:()[]`) removed. */
internal fun key(raw: String): String =
    raw.lowercase().replace(NOISE, "").trim()

/**
 * Runs of whitespace and the listed separators are removed, so "BBC One HD" and "bbc.one-hd" both
 * become "bbconehd".
 */
private val NOISE = Regex("[\\s._\\-|:()\\[\\]]+")

/**
 * XMLTV's timestamp: "20260711210000 +0200" - wall time plus an optional UTC offset.
 * Returns epoch millis, or 0 when the stamp can't be parsed.
 */
internal fun xmltvTime(raw: String?): Long {
    val s = raw?.trim().orEmpty()
    // The first 14 characters must all be digits in the form YYYYMMDDhhmmss.
    if (s.length < 14) return 0L
    val stamp = s.take(14)
    if (stamp.any { !it.isDigit() }) return 0L

    val rest = s.drop(14).trim()
    var offsetMinutes = 0L
    // An offset needs a sign and four digits. Anything else after the stamp leaves the time read
    // as UTC.
    if (rest.length >= 5 && (rest[0] == '+' || rest[0] == '-')) {
        val sign = if (rest[0] == '-') -1 else 1
        val hh = rest.substring(1, 3).toIntOrNull() ?: return 0L
        val mm = rest.substring(3, 5).toIntOrNull() ?: return 0L
        offsetMinutes = sign * (hh * 60 + mm).toLong()
    }

    // The wall time is set in UTC, and clear() zeroes the milliseconds and all other fields first.
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        clear()
        set(stamp.substring(0, 4).toInt(), stamp.substring(4, 6).toInt() - 1,
            stamp.substring(6, 8).toInt(), stamp.substring(8, 10).toInt(),
            stamp.substring(10, 12).toInt(), stamp.substring(12, 14).toInt())
    }
    // The offset is subtracted to get UTC. For the stamp in the comment above, 21:00 with +0200
    // gives 120 minutes and a result of 19:00 UTC.
    return cal.timeInMillis - offsetMinutes * 60_000L
}
