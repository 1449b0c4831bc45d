/*
 * Draws one playlist row in a lazy list and turns the shared refresh progress into that playlist's
 * status. Open and toggle actions go to the data stores. The row reads updateState while
 * composing, so a change in progress recomposes it.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.Playlist
import com.example.myapplication1.data.PlaylistStore

/** One playlist row on the root page, showing the playlist's update status. Toggling a playlist
 *  enables or disables it, refreshes the catalogs and sets a note naming the playlist. */
internal class RootPageItem(
    private val items: List<Playlist>,
    private val onOpenPlaylist: (String) -> Unit,
    private val playlistOff: String,
    private val playlistOn: String,
    private val updateState: State<Catalogs.RefreshProgress>,
    private val note: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val playlist = items[index]
        val id = playlist.id
        val state = updateState.value
        // The order of checks sets priority. A playlist that is both running and failed shows
        // Reading, and Failed wins over Done.
        val update = when {
            id in state.running -> PlaylistUpdate.Reading
            state.failed.containsKey(id) -> PlaylistUpdate.Failed
            id in state.done -> PlaylistUpdate.Done
            else -> null
        }
        // Inside onToggle, playlist still holds its value from before the toggle. Switching off an
        // enabled playlist therefore formats playlistOff with its name.
        PlaylistRow(
            playlist = playlist,
            onOpen = { onOpenPlaylist(playlist.id) },
            onToggle = {
                PlaylistStore.update(playlist.copy(enabled = !playlist.enabled))
                Catalogs.refresh()
                Catalogs.warmUp()
                note.value = (if (playlist.enabled) playlistOff else playlistOn).format(playlist.name)
            },
            modifier = Modifier.padding(start = IndentWidth),
            update = update,
        )
    }
}
