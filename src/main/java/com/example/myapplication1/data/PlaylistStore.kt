package com.example.myapplication1.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.myapplication1.data.license.LicenseGate
import com.example.myapplication1.data.license.LicensedHost
import com.example.myapplication1.data.xtream.XtreamAccount
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.data.xtream.XtreamStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Moves a URL under [from] to the same path under [to]; anything else is
 * returned unchanged.
 */
fun String.rehosted(from: String, to: String): String =
    when {
        startsWith("$from/") -> to + substring(from.length)
        else -> this
    }

/**
 * The playlists you've added, each with its own provider host and account,
 * kept encrypted in shared preferences through [SecretBox].
 */
object PlaylistStore {

    private const val PREFS = "mood_playlists"
    private const val KEY_PLAYLISTS = "playlists"
    private const val KEY_SORTING = "sorting"

    private var prefs: SharedPreferences? = null

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())

    /** Every playlist, in the order it was added. */
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    private val _sorting = MutableStateFlow(PlaylistSorting.ByName)

    /** How the playlists are sorted. */
    val sorting: StateFlow<PlaylistSorting> = _sorting.asStateFlow()

    /**
     * Load the saved playlists and sorting. With no playlist saved, a complete
     * [existing] account is added as the first playlist, stamped with
     * [expiresAtSeconds] as its plan end.
     */
    fun bind(context: Context, existing: XtreamCredentials, expiresAtSeconds: Long?) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        this.prefs = prefs
        SecretBox.migrate(prefs, PREFS)
        _sorting.value = prefs.getString(KEY_SORTING, null)
            ?.let { name -> PlaylistSorting.entries.firstOrNull { it.name == name } }
            ?: PlaylistSorting.ByName
        _playlists.value = read(prefs)

        if (_playlists.value.isEmpty() && existing.isComplete) {
            add(
                name = nameFor(existing.host),
                host = existing.host,
                username = existing.username,
                password = existing.password,
                expiresAtSeconds = expiresAtSeconds
            )
        }
    }

    /**
     * The playlists the library loads: the ones turned on and complete, in
     * sorted order.
     */
    val active: List<Playlist>
        get() = sorted().filter { it.enabled && it.isComplete }

    /**
     * Every playlist in the order to show them: alphabetically by name under
     * [PlaylistSorting.ByName], or the order they were added under
     * [PlaylistSorting.ByAdded].
     */
    fun sorted(): List<Playlist> =
        when (_sorting.value) {
            PlaylistSorting.ByName -> _playlists.value.sortedBy { it.name.lowercase() }
            PlaylistSorting.ByAdded -> _playlists.value.sortedBy { it.addedAt }
        }

    /** The playlist with this id, or null. */
    fun byId(id: String): Playlist? = _playlists.value.firstOrNull { it.id == id }

    /** Add a playlist and return it, so the new one can be selected at once. */
    fun add(
        name: String,
        host: String,
        username: String,
        password: String,
        expiresAtSeconds: Long? = null
    ): Playlist {
        val playlist = Playlist(
            // Base-36 clock time plus the current playlist count.
            id = "${System.currentTimeMillis().toString(36)}-${_playlists.value.size}",
            name = name.ifBlank { nameFor(host) },
            host = host,
            username = username,
            password = password,
            addedAt = System.currentTimeMillis(),
            expiresAtSeconds = expiresAtSeconds
        )
        _playlists.value = _playlists.value + playlist
        write()
        return playlist
    }

    /**
     * Make sure [credentials] is a playlist you've added, and return it, merging
     * the password and plan end onto its record.
     */
    fun ensure(credentials: XtreamCredentials, expiresAtSeconds: Long?): Playlist {
        if (!credentials.isComplete) return add(name = "", host = "", username = "", password = "")

        _playlists.value.firstOrNull {
            it.host == credentials.host && it.username == credentials.username
        }?.let { existing ->
            val updated = existing.copy(
                password = credentials.password,
                expiresAtSeconds = expiresAtSeconds ?: existing.expiresAtSeconds
            )
            update(updated)
            return updated
        }

        return add(
            name = nameFor(credentials.host),
            host = credentials.host,
            username = credentials.username,
            password = credentials.password,
            expiresAtSeconds = expiresAtSeconds
        )
    }

    /**
     * Replace the playlist with the same id. When its host changes, everything
     * kept for the old host is re-pointed and the licensed-server binding dropped.
     */
    fun update(playlist: Playlist) {
        val previous = byId(playlist.id)
        if (previous != null && previous.host != playlist.host) {
            rehost(from = previous.host, to = playlist.host)
            replace(playlist.copy(licensedHostId = null))
            return
        }

        replace(playlist)
    }

    /**
     * Move [playlist] to a new server, and save the new account as the live
     * session when that session belonged to this playlist or was incomplete.
     */
    fun repoint(
        playlist: Playlist,
        credentials: XtreamCredentials,
        account: XtreamAccount
    ) {
        val before = XtreamStore.credentials.value
        val changedServer = before.host != playlist.host ||
            before.username != playlist.username

        update(
            playlist.copy(
                host = credentials.host,
                username = credentials.username,
                password = credentials.password,
                expiresAtSeconds = account.expiresAtSeconds
            )
        )

        // If another playlist still owns the live session, it is correct for
        // that session to remain on its previous host.
        if (!changedServer || !before.isComplete) {
            XtreamStore.save(credentials, account)
        }
    }

    private fun replace(playlist: Playlist) {
        _playlists.value = _playlists.value.map {
            if (it.id == playlist.id) playlist else it
        }
        write()
    }

    /**
     * Keep playlists tracking the licensed servers: an unbound playlist whose
     * host matches a server is bound to it, and a bound playlist follows its
     * server to a changed address.
     *
     * Returns true only when a bound playlist's address moved.
     */
    fun followHosts(hosts: List<LicensedHost>): Boolean {
        var changed = false
        _playlists.value.forEach { playlist ->
            val licensedId = playlist.licensedHostId

            // Not yet bound to a server. Find one whose address is this host,
            // bind to it, and take its name if the playlist still has the one
            // derived from its host.
            if (licensedId == null) {
                val match = hosts.firstOrNull {
                    it.id != null && XtreamCredentials.normalizeHost(it.url) == playlist.host
                } ?: return@forEach

                val serverName = match.name
                val hadDerivedName = playlist.name == domainOf(playlist.host)
                val name = if (serverName.isNotBlank() && hadDerivedName) serverName else playlist.name

                replace(playlist.copy(name = name, licensedHostId = match.id))
                return@forEach
            }

            val server = hosts.firstOrNull { it.id == licensedId } ?: return@forEach

            val address = XtreamCredentials.normalizeHost(server.url)
            if (address.isEmpty() || address == playlist.host) return@forEach

            // The address moved: re-home everything keyed to it, exactly as a
            // manual edit does.
            rehost(from = playlist.host, to = address)
            replace(playlist.copy(host = address))
            changed = true
        }
        return changed
    }

    /** Drop the library cache, list entries, resume points and channel setting of this playlist. */
    private fun forget(playlist: Playlist) {
        LibraryStore.forget(playlist.id)
        MyListStore.shared.forget(playlist.id)
        ResumeStore.forget(playlist.credentials)
        SettingsStore.forgetChannel(playlist.credentials)
    }

    /** Re-point every per-host stash from one address at another. */
    private fun rehost(from: String, to: String) {
        if (from.isNotBlank() && to.isNotBlank()) {
            LibraryStore.rehost(from, to)
            ResumeStore.rehost(from, to)
            MyListStore.shared.rehost(from, to)
            SettingsStore.rehost(from, to)
            XtreamStore.rehost(from, to)
        }
    }

    /** Remove the playlist with this id, and everything kept for it. */
    fun remove(id: String) {
        val playlist = byId(id)
        _playlists.value = _playlists.value.filterNot { it.id == id }
        write()
        if (playlist != null) forget(playlist)

        // With no playlist left, the live session is cleared too.
        if (_playlists.value.isEmpty()) {
            XtreamStore.clear()
        }
    }

    /** Choose how the playlists are sorted. */
    fun setSorting(sorting: PlaylistSorting) {
        _sorting.value = sorting
        prefs?.edit()?.putString(KEY_SORTING, sorting.name)?.apply()
    }

    /**
     * Record what a load brought back for [id], and the plan end it read.
     *
     * A negative count keeps the stored number for that category, and a null
     * [expiresAtSeconds] keeps the stored plan end.
     */
    fun recordLoad(id: String, channels: Int, movies: Int, shows: Int, expiresAtSeconds: Long?) {
        val playlist = byId(id) ?: return
        update(
            playlist.copy(
                channels = if (channels >= 0) channels else playlist.channels,
                movies = if (movies >= 0) movies else playlist.movies,
                shows = if (shows >= 0) shows else playlist.shows,
                updatedAt = System.currentTimeMillis(),
                expiresAtSeconds = expiresAtSeconds ?: playlist.expiresAtSeconds
            )
        )
    }

    // --- Encrypted persistence ---

    private fun read(prefs: SharedPreferences): List<Playlist> {
        val blob = SecretBox.open(prefs.getString(KEY_PLAYLISTS, null)) ?: return emptyList()
        val array = runCatching { JSONArray(blob) }.getOrNull() ?: return emptyList()
        val result = mutableListOf<Playlist>()

        // Decode each entry on its own. A single corrupt or incomplete row must
        // not discard every saved playlist and its credentials.
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index)
            val id = item?.optString("")?.takeIf { it.isNotBlank() }
            if (item == null || id == null) {
                Log.w("MoodPlaylists", "Dropping unreadable playlist row $index")
                continue
            }
            result.add(
                Playlist(
                    id = id,
                    name = item.optString("name"),
                    host = item.optString("host"),
                    username = item.optString("username"),
                    password = item.optString("password"),
                    enabled = item.optBoolean("enabled", true),
                    outputFormat = OutputFormat.entries
                        .firstOrNull { it.name == item.optString("format") } ?: OutputFormat.Hls,
                    includeLiveTv = item.optBoolean("live", true),
                    includeVod = item.optBoolean("", true),
                    logos = LogosPriority.entries
                        .firstOrNull { it.name == item.optString("logos") } ?: LogosPriority.Playlist,
                    catchUp = CatchUpMode.entries
                        .firstOrNull { it.name == item.optString("catchup") } ?: CatchUpMode.None,
                    updateIntervalHours = item.optInt("interval", 24),
                    updateOnStart = item.optBoolean("updateOnStart", false),
                    updatedAt = item.optLong("updatedAt"),
                    addedAt = item.optLong("addedAt"),
                    channels = item.optInt("channels"),
                    movies = item.optInt("movies"),
                    shows = item.optInt("shows"),
                    expiresAtSeconds = item.optLong("expires").takeIf { it > 0 },
                    hiddenGroups = item.optString("hidden")
                        .split('\n').filter { it.isNotBlank() }.toSet(),
                    groupOrder = item.optString("order")
                        .split('\n').filter { it.isNotBlank() },
                    licensedHostId = item.optLong("hostId").takeIf { it > 0 }
                )
            )
        }
        return result
    }

    private fun write() {
        val array = JSONArray()
        _playlists.value.forEach { playlist ->
            array.put(
                JSONObject().apply {
                    put("", playlist.id)
                    put("name", playlist.name)
                    put("host", playlist.host)
                    put("username", playlist.username)
                    put("password", playlist.password)
                    put("enabled", playlist.enabled)
                    put("format", playlist.outputFormat.name)
                    put("live", playlist.includeLiveTv)
                    put("", playlist.includeVod)
                    put("logos", playlist.logos.name)
                    put("catchup", playlist.catchUp.name)
                    put("interval", playlist.updateIntervalHours)
                    put("updateOnStart", playlist.updateOnStart)
                    put("updatedAt", playlist.updatedAt)
                    put("addedAt", playlist.addedAt)
                    put("channels", playlist.channels)
                    put("movies", playlist.movies)
                    put("shows", playlist.shows)
                    put("expires", playlist.expiresAtSeconds ?: 0L)
                    put("hidden", playlist.hiddenGroups.joinToString("\n"))
                    put("order", playlist.groupOrder.joinToString("\n"))
                    playlist.licensedHostId?.let { put("hostId", it) }
                }
            )
        }
        prefs?.edit()?.putString(KEY_PLAYLISTS, SecretBox.seal(array.toString()))?.apply()
    }

    /**
     * A readable name for a playlist from the host alone.
     */
    fun nameFor(host: String): String {
        // Vouched for? Use its name.
        LicenseGate.nameOf(host)?.let { return it }
        // Otherwise the host's domain reads better than the raw address.
        return domainOf(host)
    }

    private fun domainOf(host: String): String =
        host.substringAfter("://")
            .substringBefore(':')
            .substringBefore('/')
            .ifBlank { "Playlist" }
}
