package com.example.myapplication1.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.Playlist
import com.example.myapplication1.data.PlaylistStore
import java.text.DateFormat
import java.util.Date

private fun isFirstDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFirstDialogOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

private fun isSecondDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSecondDialogOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

private fun setThirdDialogOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

private fun isThirdDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun isFourthDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFourthDialogOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

private fun getSelectedPlaylistId(state: MutableState<String?>): String? {
    return state.value
}

private fun DisposableEffectScope.dismissDisposable(
    gate: DialogGate,
    firstState: MutableState<Boolean>,
    secondState: MutableState<Boolean>,
    thirdState: MutableState<Boolean>,
    fourthState: MutableState<Boolean>,
): DisposableEffectResult {
    // On dismiss, close the first open dialog and report whether one was closed.
    gate.onDismiss =
        {
            when {
                // Checked in fixed order, so if several dialogs are open, one dismiss closes only
                // the first of them and later dismisses close the rest.
                isFirstDialogOpen(firstState) -> {
                    setFirstDialogOpen(firstState, false)

                    true
                }

                isSecondDialogOpen(secondState) -> {
                    setSecondDialogOpen(secondState, false)

                    true
                }

                isThirdDialogOpen(thirdState) -> {
                    setThirdDialogOpen(thirdState, false)

                    true
                }

                isFourthDialogOpen(fourthState) -> {
                    setFourthDialogOpen(fourthState, false)

                    true
                }

                else -> false
            }
        }
    // Clearing the handler on dispose stops the gate from closing this screen's dialogs after it
    // leaves composition.
    return onDispose {
        gate.onDismiss = null
    }
}

private fun savePlaylist(
    playlist: Playlist,
    function: Playlist.() -> Playlist,
) {
    // The store is updated before the refresh so the catalogs read the edited playlist.
    PlaylistStore.update(playlist.function())
    Catalogs.refresh()
}

@Composable
private fun LazyItemScope.playlistPageItem(
    playlist: Playlist,
    refreshState: State<Catalogs.RefreshProgress>,
    selectedState: MutableState<String?>,
) {
    val running = getRefreshProgress(refreshState).running.contains(playlist.id)
    val doneJustNow = getRefreshProgress(refreshState).done.contains(playlist.id)

    // Precedence is running, then failed, then done just now, then last-load time, so a failed
    // refresh hides an older timestamp.
    val status =
        when {
            running -> {
                stringResource(R.string.reading_now)
            }

            getRefreshProgress(refreshState).failed.containsKey(playlist.id) -> {
                // A failure entry without a reason still shows the message, with an empty reason.
                stringResource(R.string.didnt_update_why, getRefreshProgress(refreshState).failed[playlist.id] ?: "")
            }

            doneJustNow -> {
                stringResource(R.string.updated_just_now)
            }

            // An updatedAt of zero or less counts as never loaded; otherwise it is read as epoch
            // milliseconds.
            playlist.updatedAt > 0 -> {
                stringResource(R.string.last_loaded, DateFormat.getDateTimeInstance().format(Date(playlist.updatedAt)))
            }

            else -> {
                stringResource(R.string.never_loaded)
            }
        }

    // Clicks are ignored while any refresh is busy, so only one update runs at a time.
    SettingRow(
        title = stringResource(R.string.update_playlist),
        onClick = {
            if (!getRefreshProgress(refreshState).busy) {
                setSelectedPlaylistId(selectedState, null)

                Catalogs.update(listOf(playlist))
            }
        },
        subtitle = status,
    )
}

private fun deletePlaylist(
    playlist: Playlist,
    function: () -> Unit,
    state: MutableState<Boolean>,
) {
    // The playlist is removed and the catalogs refreshed before the dialog closes and the caller's
    // callback runs last.
    PlaylistStore.remove(playlist.id)

    Catalogs.refresh()

    setFourthDialogOpen(state, false)

    function()
}

/**
 * The when is exhaustive, so a new section needs its own prefix here.
 */
private fun CatalogSection.getGroupPrefix(): String =
    when (this) {
        CatalogSection.LiveTv -> "live-"

        CatalogSection.Movies -> "vod-"

        CatalogSection.Series -> "series-"
    }
