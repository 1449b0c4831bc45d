package com.example.myapplication1.ui.settings

import com.example.myapplication1.R

/** The fields of a line, each with its label. */
enum class LineField(val label: Int) {
    /**
     * Unlike DraftField, there is no Name field and no hint.
     */
    Host(R.string.server_address),
    Username(R.string.username),
    Password(R.string.password)
}
