/*
 * Renders one downloads row by index and wires its play, pause or resume, and remove actions to
 * the callbacks and shared state. Remove stores both the row's focus requester and the entry in
 * mutable state for later code to read.
 */
package com.example.myapplication1.ui.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.example.myapplication1.data.DownloadEntry
import com.example.myapplication1.data.DownloadState
import com.example.myapplication1.data.PlaybackRequest

private class DownloadItemContent(
    private val items: List<DownloadEntry>,
    private val rowFocus: MutableMap<String, FocusRequester>,
    private val entries: List<DownloadEntry>,
    private val firstRow: FocusRequester,
    private val onPlay: (DownloadEntry, PlaybackRequest) -> Unit,
    private val onPauseOrResume: (DownloadEntry) -> Unit,
    private val returnTo: MutableState<FocusRequester?>,
    private val confirming: MutableState<DownloadEntry?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        DownloadRow(
            entry = entry,
            onPlay = {
                if (entry.state == DownloadState.Downloaded) {
                    onPlay(
                        entry,
                        PlaybackRequest(
                            title = entry.title,
                            subtitle = entry.subtitle,
                            url = entry.url,
                            localFile = entry.path,
                        ),
                    )
                }
            },
            onRemove = {
                returnTo.value = rowFocus[entry.id]
                confirming.value = entry
            },
            modifier = Modifier
                .focusRequester(rowFocus.getOrPut(entry.id) { FocusRequester() })
                .then(if (entry == entries.first()) Modifier.focusRequester(firstRow) else Modifier),
            onPauseOrResume = { onPauseOrResume(entry) },
        )
    }
}
