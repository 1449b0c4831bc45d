package com.example.myapplication1.ui.settings

import com.example.myapplication1.R

/** The sections of the settings screen, each with its title string. */
enum class SettingsSection(val title: Int) {
    /** General settings. */
    General(R.string.settings_general),
    /** The configured playlists. */
    Playlists(R.string.settings_playlists),
}
