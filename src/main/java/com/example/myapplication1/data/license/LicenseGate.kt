package com.example.myapplication1.data.license

import android.content.Context
import android.content.SharedPreferences
import com.example.myapplication1.BuildConfig
import com.example.myapplication1.data.DistributorService
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.ui.theme.Brand
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Asks the distributor's service for the signed licence token, opens it with the app's public
 * key and decides whether the app may be used. A stored token that is still trusted counts
 * while the service can't be reached.
 */
object LicenseGate {
    private const val PREFS = "mood_license"
    private const val KEY_TOKEN = "token"

    /** The distributor's public key; this build is given none, so no token opens. */
    private const val PUBLIC_KEY = ""

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var prefs: SharedPreferences? = null

    /** The distributor's service, as the build gives it; a test may point it elsewhere. */
    internal var serviceUrl = BuildConfig.PANEL_URL

    private val _state = MutableStateFlow<LicenseState>(LicenseState.Checking)
    val state: StateFlow<LicenseState> = _state.asStateFlow()

    @Volatile
    private var license: License? = null

    /** The servers the licence vouches for; empty until it is allowed. */
    val hosts: List<LicensedHost> get() = license?.hosts.orEmpty()

    val downloadsAllowed: Boolean get() = license?.downloadsAllowed ?: false

    /** The licence's name for [host], compared as normalised hosts; null when it isn't listed. */
    fun nameOf(host: String): String? {
        val wanted = XtreamCredentials.normalizeHost(host).ifEmpty { return null }
        return hosts.firstOrNull { XtreamCredentials.normalizeHost(it.url) == wanted }?.name
    }

    fun bind(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        recheck()
    }

    /** Runs the check again, from Checking. */
    fun recheck() {
        _state.value = LicenseState.Checking
        scope.launch { _state.value = check(System.currentTimeMillis()) }
    }

    private fun check(now: Long): LicenseState {
        val answer = fetch()
        val token = answer ?: prefs?.getString(KEY_TOKEN, null)
        val opened = token?.let { LicenseToken.open(it, PUBLIC_KEY) }
        val state = when {
            opened == null && answer == null -> LicenseState.Blocked(LockedOut.Unreachable)
            opened == null -> LicenseState.Blocked(LockedOut.Unknown)
            opened.status == License.Status.EXPIRED -> LicenseState.Blocked(LockedOut.Expired)
            opened.status == License.Status.SUSPENDED -> LicenseState.Blocked(LockedOut.Suspended)
            opened.trustedAt(now) -> LicenseState.Allowed
            answer == null -> LicenseState.Blocked(LockedOut.Unreachable)
            else -> LicenseState.Blocked(LockedOut.Unknown)
        }
        license = opened.takeIf { state == LicenseState.Allowed }
        val allowed = license ?: return state
        if (answer != null) prefs?.edit()?.putString(KEY_TOKEN, answer)?.apply()
        PlaylistStore.followHosts(allowed.hosts)
        allowed.colours?.let { Brand.wear(it.primary, it.secondary, it.focus) }
        return state
    }

    /** The service's answer body, refusals included; null when it can't be reached. */
    private fun fetch(): String? {
        val base = serviceUrl.trimEnd('/').ifBlank { return null }
        return runCatching {
            val connection = DistributorService.open(URL("$base/distributor/license"))
            try {
                val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
                stream?.bufferedReader()?.use { it.readText().trim() }.orEmpty()
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }
}
