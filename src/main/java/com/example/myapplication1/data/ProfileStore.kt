package com.example.myapplication1.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The local viewer profile: a display name and whether it is signed in,
 * stored on this device.
 */
object ProfileStore {

    private const val PREFS = "mood_profile"
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_SIGNED_IN = "signed_in"

    private val _displayName = MutableStateFlow("")
    private val _signedIn = MutableStateFlow(false)
    val displayName: StateFlow<String> = _displayName.asStateFlow()

    /** Whether a profile is signed in. */
    val signedIn: StateFlow<Boolean> = _signedIn.asStateFlow()

    /**
     * Stays null until bind runs. Before then, changes reach the flows but are not saved.
     */
    private var prefs: SharedPreferences? = null

    fun bind(context: Context) {
        // The application context is used so this singleton never holds an Activity.
        val preferences = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = preferences
        _displayName.value = preferences.getString(KEY_DISPLAY_NAME, "").orEmpty()
        _signedIn.value = preferences.getBoolean(KEY_SIGNED_IN, false)
    }

    fun setDisplayName(value: String) {
        // Unlike signIn, the name is not trimmed here, and a blank name is accepted.
        val cleaned = value.take(MAX_NAME_LENGTH)
        _displayName.value = cleaned
        prefs?.edit()?.putString(KEY_DISPLAY_NAME, cleaned)?.apply()
    }

    /** Signs in under the trimmed name; a blank name is refused. */
    fun signIn(name: String): Boolean {
        // Trimming happens before the cut, so spaces never count toward the 24-character limit.
        val cleaned = name.trim().take(MAX_NAME_LENGTH)
        if (cleaned.isEmpty()) return false
        _displayName.value = cleaned
        _signedIn.value = true
        // apply writes in the background, while the flows have already changed.
        prefs?.edit()
            ?.putString(KEY_DISPLAY_NAME, cleaned)
            ?.putBoolean(KEY_SIGNED_IN, true)
            ?.apply()
        return true
    }

    /** Signs out; the stored name is kept. */
    fun signOut() {
        _signedIn.value = false
        prefs?.edit()?.putBoolean(KEY_SIGNED_IN, false)?.apply()
    }

    const val MAX_NAME_LENGTH = 24
}
