/*
 * Keeps a single Xtream line's credentials and account status in state flows, and mirrors them to
 * a private SharedPreferences file. bind restores both from that file, and save, rehost and clear
 * update memory first, then write. Until bind has run, prefs is null, so writes change memory
 * only. Credentials are sealed with SecretBox, while account fields are stored as plain values.
 */
package com.example.myapplication1.data.xtream

import android.content.Context
import android.content.SharedPreferences
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SecretBox
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The one Xtream line this app holds, persisted encrypted and held in memory.
 */
object XtreamStore {

    private const val PREFS = "mood_xtream"
    private const val KEY_HOST = "host"
    private const val KEY_USERNAME = "username"
    private const val KEY_PASSWORD = "password"
    private const val KEY_STATUS = "account_status"
    private const val KEY_EXPIRES = "account_expires"
    private const val KEY_MAX_CONNECTIONS = "account_max_connections"

    private val _credentials = MutableStateFlow(XtreamCredentials.Empty)
    private val _account = MutableStateFlow<XtreamAccount?>(null)

    val credentials: StateFlow<XtreamCredentials> = _credentials.asStateFlow()
    val account: StateFlow<XtreamAccount?> = _account.asStateFlow()

    private var prefs: SharedPreferences? = null

    val hasLine: Boolean get() = _credentials.value.isComplete

    /**
     * SecretBox.migrate runs before any read, so the reads below see the file after migration. A
     * missing key opens to an empty string. An account is rebuilt only when a status was stored,
     * and a stored expiry of 0 becomes null, which is how save writes a null expiry.
     */
    fun bind(context: Context) {
        val store = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = store
        SecretBox.migrate(store, PREFS)
        _credentials.value = XtreamCredentials(
            host = SecretBox.open(store.getString(KEY_HOST, null)).orEmpty(),
            username = SecretBox.open(store.getString(KEY_USERNAME, null)).orEmpty(),
            password = SecretBox.open(store.getString(KEY_PASSWORD, null)).orEmpty(),
        )
        val status = store.getString(KEY_STATUS, null)
        if (status != null) {
            _account.value = XtreamAccount(
                _credentials.value.username,
                status,
                store.getLong(KEY_EXPIRES, 0L).takeIf { it > 0 },
                false,
                0,
                store.getInt(KEY_MAX_CONNECTIONS, 0),
                null,
            )
        }
    }

    /**
     * The flows change before the asynchronous apply, so collectors see the new line even if
     * nothing is persisted.
     */
    fun save(credentials: XtreamCredentials, account: XtreamAccount) {
        _credentials.value = credentials
        _account.value = account
        PlaylistStore.ensure(credentials, account.expiresAtSeconds)
        prefs?.edit()
            ?.putString(KEY_HOST, SecretBox.seal(credentials.host))
            ?.putString(KEY_USERNAME, SecretBox.seal(credentials.username))
            ?.putString(KEY_PASSWORD, SecretBox.seal(credentials.password))
            ?.putString(KEY_STATUS, account.status)
            ?.putLong(KEY_EXPIRES, account.expiresAtSeconds ?: 0L)
            ?.putInt(KEY_MAX_CONNECTIONS, account.maxConnections)
            ?.apply()
    }

    /** Moves the stored line from host `from` to host `to`, if `from` is the current host. */
    fun rehost(from: String, to: String) {
        // For example, with current host "a", rehost("b", "c") changes nothing.
        if (_credentials.value.host != from) return
        _credentials.value = _credentials.value.copy(host = to)
        prefs?.edit()?.putString(KEY_HOST, SecretBox.seal(to))?.apply()
    }

    fun clear() {
        _credentials.value = XtreamCredentials.Empty
        _account.value = null
        // Removes every key in the file, not just the ones this object writes.
        prefs?.edit()?.clear()?.apply()
    }
}
