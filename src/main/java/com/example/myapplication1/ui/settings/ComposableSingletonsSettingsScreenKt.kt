package com.example.myapplication1.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import com.example.myapplication1.R
import com.example.myapplication1.data.AppSettings

/** Static lambdas of [SettingsScreen]'s LazyColumn items and of its root page preview. */
internal object ComposableSingletonsSettingsScreenKt {
    val appVersionRow: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The version is a fixed literal, not read from the build, so it must be edited by
            // hand whenever the release number changes.
            SettingRow(
                label = stringResource(R.string.settings_app_version),
                onClick = { },
                value = "1.0.26 (26)",
                readOnly = true
            )
        }
    val playlistHintNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.settings_playlist_hint)) }

    /**
     * The preview uses default AppSettings with no playlists. remember keeps the FocusRequester
     * and DialogGate the same across preview recompositions, and the empty callbacks make every
     * action do nothing.
     */
    val rootPagePreview: @Composable () -> Unit = {
        val settings = AppSettings()
        RootPage(
            settings = settings,
            hasPlaylists = false,
            playlistFocus = remember { FocusRequester() },
            dialogGate = remember { DialogGate() },
            section = SettingsSection.General,
            onSelectSection = { },
            onSetQualityLabel = { },
            onBack = { })
    }

}
