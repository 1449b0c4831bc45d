package com.example.myapplication1.ui.settings

import androidx.compose.ui.focus.FocusRequester

/** Holds the requester of the last focused row. */
class RowFocus {
    /**
     * Starts null and stays null until a row assigns its requester.
     */
    var last: FocusRequester? = null
}
