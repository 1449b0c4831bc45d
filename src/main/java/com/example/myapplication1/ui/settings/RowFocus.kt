package com.example.myapplication1.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/** Holds the requester of the last focused row. */
class RowFocus {
    /**
     * Starts null and stays null until a row assigns its requester. Kept as state, so a page
     * that reads it asks again once the row is forgotten.
     */
    var last: FocusRequester? by mutableStateOf(null)
}
