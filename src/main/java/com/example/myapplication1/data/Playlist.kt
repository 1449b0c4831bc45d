package com.example.myapplication1.data

import com.example.myapplication1.R
import com.example.myapplication1.data.xtream.XtreamCredentials

/**
 * A source the user has added, together with how it is fetched and what
 * it contributes to the catalogue.
 */
data class Playlist(
    val id: String,
    val name: String,
    val host: String,
    val username: String,
    val password: String,
    val enabled: Boolean = true,
    val outputFormat: OutputFormat = OutputFormat.Hls,
    val includeLiveTv: Boolean = true,
    val includeVod: Boolean = true,
    val logos: LogosPriority = LogosPriority.Playlist,
    val catchUp: CatchUpMode = CatchUpMode.None,
    val updateIntervalHours: Int = 24,
    val updateOnStart: Boolean = false,
    /** When the catalogue was last fetched; 0 if it never was. */
    val updatedAt: Long = 0L,
    /** When the source was added. */
    val addedAt: Long = 0L,
    val channels: Int = 0,
    val movies: Int = 0,
    val shows: Int = 0,
    /** When access to this source expires, in seconds; null when the provider does not say. */
    val expiresAtSeconds: Long? = null,
    /** Groups hidden from this source. */
    val hiddenGroups: Set<String> = emptySet(),
    val groupOrder: List<String> = emptyList(),
    val licensedHostId: Long? = null
) {
    /**
     * Built fresh from host, username and password on every read, so it always reflects the
     * current values.
     */
    val credentials: XtreamCredentials
        get() = XtreamCredentials(host, username, password)

    val isComplete: Boolean get() = credentials.isComplete

    /**
     * Movies and Series share the single includeVod switch, so one cannot be shown without the
     * other.
     */
    fun carries(section: CatalogSection): Boolean = when (section) {
        CatalogSection.LiveTv -> includeLiveTv
        CatalogSection.Movies, CatalogSection.Series -> includeVod
    }

    /**
     * Whether the update interval has passed since the last fetch. A
     * non-positive interval never goes stale; a never-fetched source always is.
     */
    fun isStale(nowMs: Long = System.currentTimeMillis()): Boolean {
        if (updateIntervalHours <= 0) return false
        if (updatedAt == 0L) return true
        // The multiplier is a Long, so the product cannot overflow Int. For example, 24 hours
        // gives 86,400,000 ms, and the source is stale once that much time has passed since
        // updatedAt.
        return nowMs - updatedAt >= updateIntervalHours * 3_600_000L
    }

    /** What the source holds, from the stored counts. */
    val counts: String
        get() =
            if (updatedAt == 0L) SettingsStore.text(R.string.not_loaded_yet)
            else SettingsStore.text(R.string.counts_line, channels, movies, shows)
}
