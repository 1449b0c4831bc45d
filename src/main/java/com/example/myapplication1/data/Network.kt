package com.example.myapplication1.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Connectivity probe.
 */
object Network {

    private var appContext: Context? = null

    fun bind(context: Context) { appContext = context.applicationContext }

    /**
     * `true` when the device believes it has internet. Also `true` when that
     * can't be determined (not bound, no connectivity service, or a failure).
     */
    fun isOnline(): Boolean {
        val manager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE)
            // When unbound or no manager is available, the answer is true, so unknown counts as
            // online.
            as? ConnectivityManager ?: return true
        return runCatching {
            // These returns leave isOnline with false. Only a thrown failure falls back to true.
            val active = manager.activeNetwork ?: return false
            val caps = manager.getNetworkCapabilities(active) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrDefault(true)
    }
}
