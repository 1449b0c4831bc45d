package com.example.myapplication1.data

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.annotation.StringRes
import com.example.myapplication1.BuildConfig
import com.example.myapplication1.data.xtream.XtreamCredentials
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/** Preferences for the user-facing settings screen, persisted locally. */
object SettingsStore {

    private const val PREFS = "mood_settings"

    private var prefs: SharedPreferences? = null
    /** Application context, set by [bind]. */
    private var app: Context? = null

    /**
     * Caches one localized context with the language it was built for. setLanguage clears it, and
     * localized rebuilds it whenever the language differs.
     */
    @Volatile private var spoken: Pair<AppLanguage, Context>? = null

    /** Preference files written to and read back from the backup. */
    private val BACKED_UP_PREFS = listOf(
        PREFS,
        "mood_xtream",
        "mood_playlists",
        "mood_library",
        "mood_my_list",
        "mood_resume",
        "mood_profile",
        "mood_downloads",
        "mood_parental",
    )

    private const val KEY_AUTO_START_WAKE = "auto_start_wake"
    private const val KEY_LAST_CHANNEL_ON_START = "last_channel_on_start"
    private const val KEY_CONFIRM_EXIT = "confirm_exit"
    private const val KEY_CONFIRM_PLAYBACK_EXIT = "confirm_playback_exit"
    private const val KEY_OUTPUT_FORMAT = "output_format"
    private const val KEY_LAST_CHANNEL = "last_channel"
    private const val KEY_INCLUDE_LIVE = "include_live"
    private const val KEY_INCLUDE_VOD = "include_vod"
    private const val KEY_USER_AGENT = "image_user_agent"
    private const val KEY_LANGUAGE = "app_language"
    private const val KEY_SKIPPED_UPDATE = "skipped_update"

    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * Until this runs, prefs is null: setters then update only the in-memory flow, and nothing is
     * persisted.
     */
    fun bind(context: Context) {
        app = context.applicationContext
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // Let SecretBox migrate the secret values of this store.
        SecretBox.migrate(p, PREFS)
        // Read only after migration, so the first emitted settings reflect migrated values.
        _settings.value = read(p)
    }

    private fun read(p: SharedPreferences): AppSettings {
        val storedFormat = p.getString(KEY_OUTPUT_FORMAT, null)
        val format: OutputFormat = if (storedFormat != null) {
            // A stored name that matches no current entry, such as a renamed constant, falls back
            // to Hls.
            OutputFormat.entries.firstOrNull { it.name == storedFormat } ?: OutputFormat.Hls
        } else {
            OutputFormat.Hls
        }
        val storedLang = p.getString(KEY_LANGUAGE, null)
        // An unset or unknown tag falls back to the system-derived language. That fallback is not
        // stored, so it follows the system locale until setLanguage is called.
        val language = storedLang?.let { t -> AppLanguage.entries.firstOrNull { a -> a.tag == t } }
            ?: boxLanguage()
        return AppSettings(
            autoStartOnWake = p.getBoolean(KEY_AUTO_START_WAKE, false),
            lastChannelOnStart = p.getBoolean(KEY_LAST_CHANNEL_ON_START, false),
            confirmExit = p.getBoolean(KEY_CONFIRM_EXIT, true),
            confirmPlaybackExit = p.getBoolean(KEY_CONFIRM_PLAYBACK_EXIT, true),
            outputFormat = format,
            includeLiveTv = p.getBoolean(KEY_INCLUDE_LIVE, true),
            includeVod = p.getBoolean(KEY_INCLUDE_VOD, true),
            // Sanitized on read as well as write so a stored value can never
            // carry characters that would break HTTP request headers.
            userAgent = headerSafe(p.getString(KEY_USER_AGENT, "") ?: ""),
            language = language,
        )
    }

    /**
     * A box whose system language is Arabic starts in Arabic; everyone else
     * starts in English.
     */
    private fun boxLanguage(): AppLanguage =
        if (Locale.getDefault().language == "ar") AppLanguage.Arabic else AppLanguage.English

    fun setLanguage(language: AppLanguage) {
        spoken = null
        prefs?.edit()?.putString(KEY_LANGUAGE, language.tag)?.apply()
        _settings.value = _settings.value.copy(language = language)
    }

    /** The app's cache directory, or null before binding. */
    fun cacheDir(): File? = app?.cacheDir

    /** The app's internal files directory, or null before binding. */
    fun filesDir(): File? = app?.filesDir

    /**
     * Renders a string resource in the chosen app language from anywhere.
     * Falls back to an empty string before binding.
     */
    fun text(@StringRes id: Int, vararg args: Any): String =
        app?.let { localized(it).getString(id, *args) } ?: ""

    /**
     * A context carrying the chosen app language. Cached per language.
     */
    fun localized(context: Context): Context {
        val language = _settings.value.language
        // On a hit the cached context is returned even if a different context is passed in. It
        // keeps the resources of whichever context first built it.
        spoken?.let { (cachedFor, cached) ->
            if (cachedFor == language) return cached
        }
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language.tag))
        // Always lay out left-to-right, whatever the chosen language.
        configuration.setLayoutDirection(Locale.ENGLISH)
        return context.createConfigurationContext(configuration)
            .also { spoken = language to it }
    }

    /**
     * Persists the app-wide user-agent override; blank always means
     * "use the default" (see [defaultUserAgent]).
     */
    fun setUserAgent(value: String) {
        // The sanitized value is what gets stored and emitted, so the flow never holds raw input.
        val clean = headerSafe(value)
        prefs?.edit()?.putString(KEY_USER_AGENT, clean)?.apply()
        _settings.value = _settings.value.copy(userAgent = clean)
    }

    /**
     * Effective user-agent — the configured override when present, otherwise
     * the default for pictures or for streaming.
     */
    fun userAgent(forPictures: Boolean = false): String =
        _settings.value.userAgent.takeIf { it.isNotBlank() } ?: defaultUserAgent(forPictures)

    fun defaultUserAgent(forPictures: Boolean = false): String {
        val built = headerSafe(BuildConfig.DEFAULT_USER_AGENT)
        // The build-time agent is used only when a panel URL is configured and the agent is still
        // non-empty after sanitizing. Otherwise the stock agents apply.
        if (BuildConfig.PANEL_URL.isNotBlank() && built.isNotEmpty()) return built
        return if (forPictures) STOCK_PICTURE_AGENT else STOCK_PLAYER_AGENT
    }

    /** Stock agent for streaming requests. */
    private const val STOCK_PLAYER_AGENT = "VLC/3.0.20 LibVLC/3.0.20"

    /** Stock agent for picture requests. */
    private const val STOCK_PICTURE_AGENT = "MoodTV/1.0 (Android TV)"

    /**
     * Keeps tab and printable ASCII (0x20 to 0x7E) and drops CR, LF, DEL and all non-ASCII, then
     * trims. For example, "  Foo\r\nX: y " becomes "FooX: y".
     */
    private fun headerSafe(value: String): String =
        value.filter { it == '\t' || it.code >= 0x20 && it.code < 0x7F }.trim()

    fun setAutoStartOnWake(on: Boolean) = update(KEY_AUTO_START_WAKE, on) {
        it.copy(autoStartOnWake = on)
    }

    fun setLastChannelOnStart(on: Boolean) = update(KEY_LAST_CHANNEL_ON_START, on) {
        it.copy(lastChannelOnStart = on)
    }

    fun setConfirmExit(on: Boolean) = update(KEY_CONFIRM_EXIT, on) { it.copy(confirmExit = on) }

    fun setConfirmPlaybackExit(on: Boolean) = update(KEY_CONFIRM_PLAYBACK_EXIT, on) {
        it.copy(confirmPlaybackExit = on)
    }

    fun setIncludeLiveTv(on: Boolean) = update(KEY_INCLUDE_LIVE, on) { it.copy(includeLiveTv = on) }

    fun setIncludeVod(on: Boolean) = update(KEY_INCLUDE_VOD, on) { it.copy(includeVod = on) }

    fun setOutputFormat(format: OutputFormat) {
        prefs?.edit()?.putString(KEY_OUTPUT_FORMAT, format.name)?.apply()
        _settings.value = _settings.value.copy(outputFormat = format)
    }

    /** Remembers a release the user chose to skip. */
    fun skipUpdate(versionCode: Int) {
        prefs?.edit()?.putInt(KEY_SKIPPED_UPDATE, versionCode)?.apply()
    }

    /**
     * 0 when nothing was skipped or before bind.
     */
    fun skippedUpdate(): Int = prefs?.getInt(KEY_SKIPPED_UPDATE, 0) ?: 0

    private inline fun update(key: String, on: Boolean, block: (AppSettings) -> AppSettings) {
        prefs?.edit()?.putBoolean(key, on)?.apply()
        _settings.value = block(_settings.value)
    }

    /**
     * Remembers the last played channel so it can be resumed at startup. Only
     * live channels are stored.
     */
    fun rememberChannel(request: PlaybackRequest) {
        // Non-live requests leave the previously remembered channel in place.
        if (!request.isLive) return
        val json = JSONObject().apply {
            put("title", request.title)
            put("subtitle", request.subtitle)
            put("url", request.url)
            put("fallback", request.fallbackUrl ?: "")
            // -1 stands for null. lastChannel maps any negative streamId back to null.
            put("streamId", request.streamId ?: -1)
            put("logo", request.logoUrl ?: "")
            // lastChannel keeps only numbers above 0, so a stored 0 also reads back as null.
            put("number", request.channelNumber ?: -1)
            put("group", request.group ?: "")
        }
        // Stored sealed; every reader of this key goes through SecretBox.open.
        prefs?.edit()?.putString(KEY_LAST_CHANNEL, SecretBox.seal(json.toString()))?.apply()
    }

    /**
     * Erases the remembered channel when it belongs to [line].
     */
    fun forgetChannel(line: XtreamCredentials) {
        // Does nothing when no channel is stored or it cannot be opened or parsed.
        val raw = SecretBox.open(prefs?.getString(KEY_LAST_CHANNEL, null)) ?: return
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
        if (line.owns(json.optString("url"))) {
            prefs?.edit()?.remove(KEY_LAST_CHANNEL)?.apply()
        }
    }

    /**
     * Rewrites a remembered channel onto the account's new host, keeping it
     * playable across a host change.
     */
    fun rehost(from: String, to: String) {
        val raw = SecretBox.open(prefs?.getString(KEY_LAST_CHANNEL, null)) ?: return
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // Only these three fields are rewritten. optString gives "" for a missing field, and that
        // result is written back.
        for (field in listOf("url", "fallback", "logo")) {
            json.put(field, json.optString(field).rehosted(from, to))
        }
        // Sealed again, since the rewritten JSON is plaintext.
        prefs?.edit()?.putString(KEY_LAST_CHANNEL, SecretBox.seal(json.toString()))?.apply()
    }

    // ── Backup ───────────────────────────────────────────────────────────

    /** The single backup file — fixed, so repeated backups replace it. */
    fun backupFile(): File? = app?.filesDir?.let { File(File(it, "backup"), "mood-tv-backup.json") }

    /**
     * Writes every backed-up preference file to [backupFile] as one JSON
     * document. Secret values are opened to plaintext — [restore] seals them
     * again with the local key.
     */
    fun backUp(): File? {
        val context = app ?: return null
        val file = backupFile() ?: return null
        val root = JSONObject()
        for (name in BACKED_UP_PREFS) {
            val store = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            // Listed secret keys are opened to plaintext for the backup. If opening fails, "" is
            // written in place of the value.
            val secrets = SecretBox.SECRET_KEYS[name] ?: emptySet()
            val entries = JSONObject()
            for ((key, value) in store.all) {
                when (value) {
                    is String -> entries.put(
                        key,
                        JSONObject().put("t", "s")
                            .put("v", if (key in secrets) SecretBox.open(value) ?: "" else value),
                    )
                    is Boolean -> entries.put(key, JSONObject().put("t", "b").put("v", value))
                    is Int -> entries.put(key, JSONObject().put("t", "i").put("v", value))
                    is Long -> entries.put(key, JSONObject().put("t", "l").put("v", value))
                    is Float -> entries.put(key, JSONObject().put("t", "f").put("v", value.toDouble()))
                    else -> {} // string sets are not backed up
                }
            }
            root.put(name, entries)
        }
        // Any I/O failure yields null rather than throwing.
        return runCatching {
            file.parentFile?.mkdirs()
            file.writeText(root.toString())
            file
        }.getOrNull()
    }

    /**
     * Replaces every backed-up preference file found in the backup with its
     * content, committing synchronously, then reloads the settings.
     */
    fun restore(): Boolean {
        val context = app ?: return false
        // false when unbound, when no backup exists, or when the file is not valid JSON.
        val file = backupFile()?.takeIf { it.exists() } ?: return false
        val root = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return false
        var restored = false
        for (name in BACKED_UP_PREFS) {
            val entries = root.optJSONObject(name) ?: continue
            val secrets = SecretBox.SECRET_KEYS[name] ?: emptySet()
            // clear() runs before the puts, so keys missing from the backup are removed from this
            // file. Files absent from the backup were skipped above and keep their current
            // content.
            val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
            for (key in entries.keys()) {
                val entry = entries.optJSONObject(key) ?: continue
                when (entry.optString("t")) {
                    "s" -> editor.putString(
                        key,
                        entry.optString("v").let { if (key in secrets) SecretBox.seal(it) else it },
                    )
                    "b" -> editor.putBoolean(key, entry.optBoolean("v"))
                    "i" -> editor.putInt(key, entry.optInt("v"))
                    "l" -> editor.putLong(key, entry.optLong("v"))
                    "f" -> editor.putFloat(key, entry.optDouble("v").toFloat())
                }
            }
            // commit() blocks until the file is on disk, so the restore holds before this method
            // returns.
            editor.commit()
            // True once at least one backed-up file was present in the backup, even if its entries
            // were empty.
            restored = true
        }
        // Only this store's settings are reloaded into the flow. The other files are read by their
        // own owners.
        prefs?.let { _settings.value = read(it) }
        return restored
    }

    fun lastChannel(): PlaybackRequest? {
        val raw = SecretBox.open(prefs?.getString(KEY_LAST_CHANNEL, null)) ?: return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // A blank or missing url means there is nothing playable, so null is returned.
        val url = json.optString("url").takeIf { it.isNotBlank() } ?: return null
        return PlaybackRequest(
            title = json.optString("title"),
            subtitle = json.optString("subtitle"),
            url = url,
            fallbackUrl = json.optString("fallback").takeIf { it.isNotBlank() },
            isLive = true,
            streamId = json.optInt("streamId", -1).takeIf { it >= 0 },
            logoUrl = json.optString("logo").takeIf { it.isNotBlank() },
            channelNumber = json.optInt("number", -1).takeIf { it > 0 },
            group = json.optString("group").takeIf { it.isNotBlank() },
        )
    }
}
