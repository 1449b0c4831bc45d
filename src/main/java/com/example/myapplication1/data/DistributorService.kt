package com.example.myapplication1.data

import com.example.myapplication1.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The distributor's service at [BuildConfig.PANEL_URL]: its messages, Channel and app update
 * answer under `/distributor`. Nothing is asked while the build names no service.
 */
internal object DistributorService {
    private const val TIMEOUT_MS = 15000

    /** `true` when the build names a service. */
    val named: Boolean get() = BuildConfig.PANEL_URL.isNotBlank()

    /**
     * The JSON object the service answers for `/distributor/[path]`; null when no service is
     * named, it can't be reached or it answers anything but 200 with an object.
     */
    suspend fun getObject(path: String): JSONObject? = withContext(Dispatchers.IO) {
        val base = BuildConfig.PANEL_URL.trimEnd('/').ifBlank { return@withContext null }
        runCatching {
            val connection = open(URL("$base/distributor/$path"))
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /** A connection to [url] with the service's timeouts. */
    fun open(url: URL): HttpURLConnection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
    }
}
