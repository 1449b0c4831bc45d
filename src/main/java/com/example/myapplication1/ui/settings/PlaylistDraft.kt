/*
 * Holds the typed playlist fields and reads or replaces one chosen by DraftField.
 */
package com.example.myapplication1.ui.settings

/**
 * The four fields you can type into for a new playlist.
 */
data class PlaylistDraft(
    val name: String = "",
    val host: String = "",
    val username: String = "",
    val password: String = ""
) {
    /**
     * Maps each DraftField to its own property; the when covers every enum entry.
     */
    fun of(field: DraftField): String = when (field) {
        DraftField.Name -> name
        DraftField.Host -> host
        DraftField.Username -> username
        DraftField.Password -> password
    }

    /**
     * Returns a copy with one field changed; this draft itself stays unchanged.
     */
    fun with(field: DraftField, value: String): PlaylistDraft = when (field) {
        DraftField.Name -> copy(name = value)
        DraftField.Host -> copy(host = value)
        DraftField.Username -> copy(username = value)
        DraftField.Password -> copy(password = value)
    }
}
