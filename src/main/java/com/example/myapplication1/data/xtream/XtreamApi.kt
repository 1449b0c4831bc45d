package com.example.myapplication1.data.xtream

import java.net.URL
import android.os.SystemClock
import android.util.Log
import com.example.myapplication1.R
import com.example.myapplication1.data.SettingsStore
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Allows only http or https, never an https-to-http downgrade; sameHostOnly also requires matching
 * hosts.
 */
fun canFollowRedirect(from: URL, to: URL, sameHostOnly: Boolean = false): Boolean {
    val scheme = to.protocol.lowercase()
    return (scheme == "http" || scheme == "https") &&
        !(from.protocol.equals("https", ignoreCase = true) && scheme == "http") &&
        (!sameHostOnly || from.host.equals(to.host, ignoreCase = true))
}

/**
 * Client for the Xtream Codes JSON API: account, catalogue and EPG calls.
 */
class XtreamApi(
    val credentials: XtreamCredentials,
    // How long a cached listing stays fresh on disk.
    private val keepListsForMs: Long = 0L,
) {
    // ---- account ----

    suspend fun authenticate(): XtreamAccount {
        val root = getObject(credentials.apiUrl())
        val userInfo = root.optJSONObject("user_info")
            ?: throw XtreamException(SettingsStore.text(R.string.not_xtream))
        // Only an explicit, non-true "auth" value counts as a rejection; a missing one is accepted.
        if (!userInfo.bool("auth") && userInfo.str("auth") != null) {
            throw XtreamException(SettingsStore.text(R.string.wrong_credentials))
        }
        // A panel can accept the credentials yet still reject the account, for example through its
        // status; that reason is raised as the error.
        val account = parseAccount(root)
        account.rejection?.let { throw XtreamException(it) }
        return account
    }

    // ---- categories ----

    suspend fun liveCategories(): List<XtreamCategory> =
        getArray(credentials.apiUrl("get_live_categories")).objects().mapNotNull(::parseCategory)

    suspend fun vodCategories(): List<XtreamCategory> =
        getArray(credentials.apiUrl("get_vod_categories")).objects().mapNotNull(::parseCategory)

    suspend fun seriesCategories(): List<XtreamCategory> =
        getArray(credentials.apiUrl("get_series_categories")).objects().mapNotNull(::parseCategory)

    // ---- listings — whole listings come from the on-disk model cache while it is fresh ----

    suspend fun liveStreams(categoryId: String? = null): List<XtreamLiveStream> = kept("get_live_streams", categoryId,
        DataInputStream::readLiveStream, DataOutputStream::writeLiveStream) {
        getArray(credentials.apiUrl("get_live_streams", categoryParam(categoryId))).objects()
            .mapNotNull(::parseLiveStream)
    }

    suspend fun vodStreams(categoryId: String? = null): List<XtreamVodStream> = kept("get_vod_streams", categoryId,
        DataInputStream::readVodStream, DataOutputStream::writeVodStream) {
        getArray(credentials.apiUrl("get_vod_streams", categoryParam(categoryId))).objects()
            .mapNotNull(::parseVodStream)
    }

    suspend fun series(categoryId: String? = null): List<XtreamSeries> = kept("get_series", categoryId,
        DataInputStream::readSeries, DataOutputStream::writeSeries) {
        getArray(credentials.apiUrl("get_series", categoryParam(categoryId))).objects()
            .mapNotNull(::parseSeries)
    }

    /**
     * Serves a whole listing from the panel cache when it is still fresh, otherwise loads it and
     * stores the parsed models. A per-category request always goes straight to the panel.
     */
    private suspend fun <T> kept(action: String, categoryId: String?,
                                 read: DataInputStream.() -> T,
                                 write: DataOutputStream.(T) -> Unit,
                                 load: suspend () -> List<T>): List<T> {
        // The cache holds the whole listing, so it cannot answer for a single category.
        if (categoryId != null) return load()
        // Keyed by host and user, so two accounts on one panel never read each other's listings.
        val key = cacheKey()
        withContext(Dispatchers.IO) {
            PanelCache.readModels(key, action, keepListsForMs, read)
        }?.let { return it }
        // An empty listing is not worth keeping.
        val fresh = load()
        if (fresh.isNotEmpty()) {
            withContext(Dispatchers.IO) { PanelCache.writeModels(key, action, fresh, write) }
        }
        return fresh
    }

    /** The cache namespace: one entry set per host and user. */
    private fun cacheKey(): String = "${credentials.host}|${credentials.username}"

    // ---- on demand ----

    suspend fun vodInfo(vodId: Int): XtreamTitleInfo =
        parseVodInfo(getObject(credentials.apiUrl("get_vod_info", mapOf("vod_id" to vodId.toString()))))

    suspend fun seriesInfo(seriesId: Int): XtreamSeriesInfo =
        parseSeriesInfo(seriesId,
            getObject(credentials.apiUrl("get_series_info", mapOf("series_id" to seriesId.toString()))))

    /** A handful of upcoming programmes for one channel, ordered by start time. */
    suspend fun shortEpg(streamId: Int, limit: Int = 4): List<XtreamEpgEntry> {
        val root = getObject(credentials.apiUrl("get_short_epg", mapOf(
            "stream_id" to streamId.toString(), "limit" to limit.toString())))
        // A missing "epg_listings" array yields an empty list, and entries that fail to parse are
        // dropped rather than failing the call.
        return root.optJSONArray("epg_listings")?.objects()
            ?.mapNotNull(::parseEpgEntry)
            ?.sortedBy { it.startMs }
            ?: emptyList()
    }

    /**
     * A blank id counts as no category, so the whole listing is requested.
     */
    private fun categoryParam(categoryId: String?) =
        if (categoryId.isNullOrBlank()) emptyMap() else mapOf("category_id" to categoryId)

    // ---- transport ----

    private suspend fun getObject(url: String): JSONObject =
        getJson(url) as? JSONObject ?: throw XtreamException(SettingsStore.text(R.string.panel_unexpected))

    // Anything that is not an array is treated as an empty listing.
    private suspend fun getArray(url: String): JSONArray =
        getJson(url) as? JSONArray ?: JSONArray()

    /**
     * Fetches (or reads back from the panel cache) and parses on [Dispatchers.IO].
     */
    private suspend fun getJson(url: String): Any = withContext(Dispatchers.IO) {
        // For a URL ending "action=get_vod_info&vod_id=5" this gives "get_vod_info"; a URL without
        // "action=" gives "", which is the key used for the account call.
        val action = url.substringAfter("action=", "").substringBefore("&")
        val key = cacheKey()
        val t0 = SystemClock.elapsedRealtime()
        // This is a second cache layer: raw response bodies for the actions PanelCache keeps,
        // judged by the same freshness window as the model cache in kept().
        val cached = if (PanelCache.keeps(action)) PanelCache.read(key, action, keepListsForMs) else null
        val body = cached ?: fetch(url).also {
            // A blank body is never stored, so a panel that answered empty is asked again next
            // time instead of replaying the failure.
            if (it.isNotBlank() && PanelCache.keeps(action)) PanelCache.write(key, action, it)
        }
        val t1 = SystemClock.elapsedRealtime()
        if (body.isBlank()) throw XtreamException(SettingsStore.text(R.string.panel_empty))
        // The top-level value may be an object, an array or a bare scalar; getObject rejects
        // anything but an object and getArray turns anything but an array into an empty listing.
        val parsed = runCatching { JSONTokener(body).nextValue() }
            .getOrElse { throw XtreamException(SettingsStore.text(R.string.panel_not_json)) }
        // The size counts characters, not bytes, and rounds down to whole KB: a 1,500-character
        // body logs as 1KB.
        Log.i(TAG, "$action: ${body.length / 1024}KB ${if (cached == null) "downloaded" else "read back"} " +
            "in ${t1 - t0}ms, parsed in ${SystemClock.elapsedRealtime() - t1}ms")
        parsed
    }

    /**
     * A plain GET that follows at most [hopsLeft] redirects by hand, each one checked by [allows].
     */
    private fun fetch(urlText: String, hopsLeft: Int = MAX_REDIRECTS): String {
        Log.i(TAG, "GET ${credentials.redact(urlText)}")
        val link = URL(urlText)
        val http = link.openConnection() as HttpURLConnection
        http.requestMethod = "GET"
        http.connectTimeout = CONNECT_TIMEOUT_MS
        http.readTimeout = READ_TIMEOUT_MS
        // Redirects are handled below so each target can be checked before it is followed.
        http.instanceFollowRedirects = false
        http.setRequestProperty("User-Agent", SettingsStore.userAgent())
        http.setRequestProperty("Accept", "application/json, text/plain, */*")
        http.setRequestProperty("Connection", "close")
        try {
            val code = http.responseCode
            if (code in 300..399) {
                val location = http.getHeaderField("Location")
                // With MAX_REDIRECTS at 3, three hops are followed; a fourth arrives with hopsLeft
                // at 0 and is refused. A relative Location is resolved against the current URL.
                val there = if (hopsLeft <= 0 || location.isNullOrBlank()) null
                    else runCatching { URL(link, location) }.getOrNull()
                if (there == null || !link.allows(there)) {
                    throw XtreamException(SettingsStore.text(R.string.panel_redirected))
                }
                // The current connection is released before the next hop opens its own; the
                // finally block's second disconnect is wrapped in runCatching.
                http.disconnect()
                return fetch(there.toString(), hopsLeft - 1)
            }
            // Authorisation failures get their own message, separate from other non-2xx codes.
            if (code == 401 || code == 403) throw XtreamException(SettingsStore.text(R.string.panel_rejected))
            if (code !in 200..299) throw XtreamException(SettingsStore.text(R.string.panel_http, code))

            // The body is always decoded as UTF-8, whatever charset the response declares.
            return http.inputStream.reader(Charsets.UTF_8).buffered().use { it.readText() }
        } catch (failed: IOException) {
            // The exception message is redacted before logging, like the request URL, and the same
            // exception is rethrown to the caller.
            Log.w(TAG, "${failed.javaClass.simpleName}: ${credentials.redact(failed.message ?: "")}")
            throw failed
        } finally {
            runCatching { http.disconnect() }
        }
    }

    /**
     * Whether a redirect from this URL to [there] may be followed; a change of host is logged.
     */
    private fun URL.allows(there: URL): Boolean {
        // The host-change check below only logs; whether a different host is refused is decided by
        // canFollowRedirect with SAME_HOST_REDIRECTS_ONLY.
        if (!canFollowRedirect(this, there, SAME_HOST_REDIRECTS_ONLY)) return false
        if (!host.equals(there.host, ignoreCase = true)) {
            Log.w(TAG, "Panel redirected from $host to ${there.host}")
        }
        return true
    }

    private companion object {
        const val TAG = "MoodXtream"

        const val CONNECT_TIMEOUT_MS = 15_000
        // Generous because a huge panel is slow to build its response.
        const val READ_TIMEOUT_MS = 30_000
        const val MAX_REDIRECTS = 3

        /** Redirect restriction handed to [canFollowRedirect]. */
        const val SAME_HOST_REDIRECTS_ONLY = false
    }
}
