/*
 * Builds Xtream Codes API and stream URLs from a host, username and password, and parses such an
 * account back out of a playlist URL. The URL builders append paths directly to host, so the host
 * is expected in the form normalizeHost returns. Username, password and path segments pass through
 * urlEncode, so owns and redact look for the encoded spellings too. fromPlaylistUrl reads the
 * credentials from the query, then normalizes the same string for the host, and returns null when
 * any part is missing.
 */
package com.example.myapplication1.data.xtream

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

/** An Xtream Codes (XC) account. */
data class XtreamCredentials(
    val host: String,
    val username: String,
    val password: String,
) {
    /**
     * Whitespace-only fields count as missing, so Empty is never complete.
     */
    val isComplete: Boolean get() = host.isNotBlank() && username.isNotBlank() && password.isNotBlank()

    /**
     * Parameters are appended in a fixed order: username, password, the optional action, then each
     * extra pair in map iteration order, with every key and value encoded; action "a" with extra
     * mapOf("b" to "c d") ends "...&action=a&b=c%20d".
     */
    fun apiUrl(action: String? = null, extra: Map<String, String> = emptyMap()): String = buildString {
        append(host).append("/player_api.php")
        append("?username=").append(urlEncode(username))
        append("&password=").append(urlEncode(password))
        action?.let { append("&action=").append(urlEncode(it)) }
        extra.forEach { (key, value) ->
            append('&').append(urlEncode(key)).append('=').append(urlEncode(value))
        }
    }

    fun xmltvUrl(): String =
        host + "" + urlEncode(username) + "&password=" + urlEncode(password)

    fun liveUrl(streamId: Int, extension: String = ""): String =
        "$host/live/${urlEncode(username)}/${urlEncode(password)}/$streamId.$extension"

    fun liveTsUrl(streamId: Int): String = liveUrl(streamId, extension = "")

    /**
     * The extension passes through sanitizeExtension, so "mkv" is kept but "../x" or a six-letter
     * value becomes empty.
     */
    fun movieUrl(streamId: Int, extension: String): String =
        "$host/movie/${urlEncode(username)}/${urlEncode(password)}/$streamId.${sanitizeExtension(extension)}"

    /**
     * Unlike the Int stream ids, the episode id is a string and is encoded as a path segment.
     */
    fun episodeUrl(episodeId: String, extension: String): String =
        "$host/series/${urlEncode(username)}/${urlEncode(password)}/${urlEncode(episodeId)}.${sanitizeExtension(extension)}"

    fun owns(url: String): Boolean =
        url.startsWith("$host/") && url.contains("/${urlEncode(username)}/")

    // The password is masked.
    override fun toString(): String = "XtreamCredentials(host=$host, username=$username, password=***)"

    /** Strip the account credentials from any text that may be logged or shown to a user. */
    fun redact(text: String): String {
        if (text.isEmpty()) return text

        // Raw and URL-encoded spellings, longest first so a longer secret is masked before its parts.
        val secrets = listOf(
            password,
            username,
            urlEncode(password),
            urlEncode(username),
        ).filter { it.isNotBlank() }.sortedByDescending { it.length }

        // Literal secrets are replaced first; then every username= or password= query value is
        // masked whatever its content, keeping the key's case, so "?Password=x&a=1" becomes
        // "?Password=***&a=1".
        return secrets.fold(text) { acc, secret -> acc.replace(secret, MASK) }
            .replace(QUERY_SECRET) { "${it.groupValues[1]}=$MASK" }
    }

    companion object {
        private const val MASK = "***"

        val Empty = XtreamCredentials(host = "", username = "", password = "")

        /**
         * The value stops at the next '&' or whitespace.
         */
        private val QUERY_SECRET = Regex(
            """(username|password)=[^&\s]*""",
            RegexOption.IGNORE_CASE,
        )

        // Anything but a short alphanumeric extension becomes empty.
        private fun sanitizeExtension(value: String): String =
            value.takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) } ?: ""

        /**
         * Canonical `scheme://authority` (authority lowercased) plus any base path, without
         * query, fragment or a trailing endpoint file; "" when there is no usable http(s) host.
         */
        fun normalizeHost(raw: String): String {
            // Whitespace is removed everywhere, not only at the ends.
            val trimmed = raw.filterNot { it.isWhitespace() }
            if (trimmed.isEmpty()) return ""
            val urlPart = trimmed.substringBefore('?').substringBefore('#')
            val scheme: String
            // Schemes are matched case-insensitively; any other scheme is rejected, and a bare
            // "host:8080" gets http.
            when {
                urlPart.startsWith("https://", ignoreCase = true) -> scheme = "https"
                urlPart.startsWith("http://", ignoreCase = true) -> scheme = "http"
                "://" in urlPart -> return ""
                else -> scheme = "http"
            }
            val afterScheme = urlPart.substringAfter("://", missingDelimiterValue = urlPart)
            if (afterScheme.isEmpty()) return ""
            // User info before the last '@' is dropped, so "u:p@Host:80/x" yields "Host:80", later
            // lowercased.
            val authority = afterScheme.substringBefore('/').substringAfterLast('@')
            // A port-only authority such as ":8080" is rejected.
            if (authority.isBlank() || authority.startsWith(':')) return ""
            val path = afterScheme.substring(afterScheme.substringBefore('/').length)
            val endpoint = path.trimEnd(*charArrayOf())
                .replace(Regex("""/(get|player_api|panel_api|xmltv)\.php$""", RegexOption.IGNORE_CASE), "")
            var basePath = endpoint.removeSuffix("").trimEnd(*charArrayOf())
            return "$scheme://${authority.lowercase(Locale.ROOT)}$basePath"
        }

        /** Reads the account from a playlist URL's query; null when it is incomplete. */
        fun fromPlaylistUrl(raw: String): XtreamCredentials? {
            val trimmed = raw.filterNot { it.isWhitespace() }
            val query = trimmed.substringAfter('?', missingDelimiterValue = "").substringBefore('#')
            if (query.isEmpty()) return null

            val params = query.split(*charArrayOf()).mapNotNull { pair ->
                val key = pair.substringBefore('=', missingDelimiterValue = "")
                val value = pair.substringAfter('=', missingDelimiterValue = "")
                // Pairs with a blank key or value are dropped; keys are lowercased so "USERNAME"
                // matches, and toMap keeps the last of duplicate keys.
                if (key.isBlank() || value.isBlank()) null else key.lowercase(Locale.ROOT) to decode(value)
            }.toMap()
            val username = params["username"].orEmpty()
            val password = params["password"].orEmpty()
            if (username.isBlank() || password.isBlank()) return null
            // The host is normalized from the whole string, so a non-http scheme makes the result
            // null.
            val host = normalizeHost(trimmed).ifBlank { return null }
            return XtreamCredentials(host = host, username = username, password = password)
        }

        /**
         * A malformed escape such as "%zz" makes URLDecoder throw, so the raw value is kept.
         */
        private fun decode(value: String): String =
            runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

        // Form encoding, with spaces written as %20 instead of '+'.
        private fun urlEncode(value: String): String =
            URLEncoder.encode(value, "UTF-8")
                .replace("+", "%20")
    }
}
