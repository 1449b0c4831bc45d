package com.example.myapplication1.ui.settings

import com.example.myapplication1.R

/** The four fields of a new playlist, each with its label and hint. */
enum class DraftField(val label: Int, val hint: Int) {
    /**
     * Username and Password share one hint resource, so changing that string changes both.
     */
    Name(R.string.playlist_name, R.string.playlist_name_hint),
    Host(R.string.server_address, R.string.playlist_host_hint),
    Username(R.string.username, R.string.as_provider_gave),
    Password(R.string.password, R.string.as_provider_gave)
}
