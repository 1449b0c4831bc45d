package com.example.myapplication1.ui.settings

import com.example.myapplication1.data.AppUpdate

/** Runs one app update check from the root page. */
internal suspend fun rootPageUpdateCheck() {
    // Each call runs a new check; repeat calls are not skipped here.
    AppUpdate.check()
}
