package com.example.myapplication1.ui.settings

import com.example.myapplication1.data.CatalogSection

/** A page of the settings screen. */
sealed interface SettingsPage {
    /**
     * Data objects and data classes compare by value, so pages with equal ids and sections are
     * equal.
     */
    data object Root : SettingsPage
    /** One playlist's detail page. */
    data class Playlist(val id: String) : SettingsPage
    /** The Xtream parameters page for [id]. */
    data class Xtream(val id: String) : SettingsPage
    /** The groups of one [section] of the playlist [id]. */
    data class Groups(val id: String, val section: CatalogSection) : SettingsPage
    /** The parental controls page. */
    data object Parental : SettingsPage
    /** The parental category page. */
    data object ParentalCategories : SettingsPage
}
