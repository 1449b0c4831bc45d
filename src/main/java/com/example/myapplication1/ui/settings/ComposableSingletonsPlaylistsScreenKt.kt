package com.example.myapplication1.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.myapplication1.R

/** Static lambdas of [PlaylistsScreen]'s LazyColumn items. */
internal object ComposableSingletonsPlaylistsScreenKt {
    /**
     * The three playlistGone notes render identical text. They are separate values, and merging
     * them changes nothing on screen.
     */
    val playlistGoneNoteA: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.playlist_gone)) }
    val manageGroupsHeader: @Composable LazyItemScope.() -> Unit =
        @Composable { SectionHeader(stringResource(R.string.manage_groups)) }
    val updateOptionsHeader: @Composable LazyItemScope.() -> Unit =
        @Composable { SectionHeader(stringResource(R.string.update_options)) }
    val playlistGoneNoteB: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.playlist_gone)) }
    val groupsReadingNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.groups_reading)) }
    val playlistGoneNoteC: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.playlist_gone)) }
    val xtreamParametersHeader: @Composable LazyItemScope.() -> Unit =
        @Composable { SectionHeader(stringResource(R.string.xtream_parameters)) }

}
