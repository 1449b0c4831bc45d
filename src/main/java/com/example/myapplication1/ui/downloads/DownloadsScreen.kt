/*
 * Shows the download library as a focusable TV list. DownloadsRoute reads the shared
 * DownloadCenter library and the parental-control state, keeps only the allowed entries, and
 * passes them to DownloadsContent with callbacks that call back into DownloadCenter.
 * DownloadsContent draws either an empty-state pane or a header summary over a lazy list of
 * DownloadRow items. It also owns the delete-confirmation dialog and the focus bookkeeping
 * (firstRow, per-id requesters, returnTo) that moves focus back to a row once the dialog closes. A
 * delete button or long press only opens the dialog; onRemove is called only when the dialog is
 * confirmed.
 */
package com.example.myapplication1.ui.downloads

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.Artwork
import com.example.myapplication1.data.DownloadCenter
import com.example.myapplication1.data.DownloadEntry
import com.example.myapplication1.data.DownloadState
import com.example.myapplication1.data.ParentalControls
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.components.ArtworkImage
import com.example.myapplication1.ui.components.MessagePane
import com.example.myapplication1.ui.components.SideNavHandoff
import com.example.myapplication1.ui.components.TakeInitialFocus
import com.example.myapplication1.ui.components.took
import com.example.myapplication1.ui.player.PlaybackControls
import com.example.myapplication1.ui.settings.ConfirmDialog
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme
import java.util.Locale

/**
 * Downloads manager. Lists every download allowed by parental controls with
 * its size, per-row pause/resume and delete, tap-to-play, and the free-space
 * figure.
 */
@Composable
fun DownloadsRoute(
    modifier: Modifier = Modifier,
    autoFocus: Boolean = true,
    handoff: SideNavHandoff? = null,
    onPlay: (DownloadEntry, PlaybackRequest) -> Unit = { _, _ -> },
) {
    // Collected with lifecycle awareness, so every new library emission recomposes the route and
    // re-runs the filter below.
    val all by DownloadCenter.shared.library.collectAsStateWithLifecycle()
    // controls is only read as a remember key: the filter calls ParentalControls.allowsId
    // directly, so keying on this value is what makes the filter re-run when the control state
    // changes.
    val controls by ParentalControls.state.collectAsStateWithLifecycle()
    // Recomputed only when the library list or the control state changes, not on every
    // recomposition.
    val visible = remember(all, controls) {
        all.filter { ParentalControls.allowsId(it.id, it.group) }
    }
    // freeBytes() is a plain call rather than a collected flow, so the free-space figure refreshes
    // only when this function recomposes, for example after a library or parental-control change.
    DownloadsContent(
        entries = visible,
        freeBytes = DownloadCenter.shared.freeBytes(),
        modifier = modifier,
        autoFocus = autoFocus,
        handoff = handoff,
        onPlay = onPlay,
        onRemove = { DownloadCenter.shared.remove(it.id) },
        onPauseOrResume = { entry ->
            // A paused download resumes; anything else is paused.
            if (entry.state is DownloadState.Paused) {
                // DownloadRow shows this action only for unfinished entries, so resume is reached
                // for Paused and pause for Downloading or any other non-Downloaded state.
                DownloadCenter.shared.resumeDownload(entry.id)
            } else {
                DownloadCenter.shared.pause(entry.id)
            }
        },
    )
}

/**
 * Takes the entries and free space as plain values, so it can render a fixed list without
 * DownloadCenter. The only DownloadCenter call it makes is playbackRequest, made when a row is
 * tapped. Unlike the route, it does not take focus on entry unless autoFocus is set.
 */
@Composable
fun DownloadsContent(
    entries: List<DownloadEntry>,
    freeBytes: Long,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    handoff: SideNavHandoff? = null,
    onPlay: (DownloadEntry, PlaybackRequest) -> Unit = { _, _ -> },
    onRemove: (DownloadEntry) -> Unit = {},
    onPauseOrResume: (DownloadEntry) -> Unit = {},
) {
    // The early return has to come before requesterOf is defined, because requesterOf calls
    // entries.first(), which throws on an empty list. All the remembered focus and dialog state
    // below exists only while the list is non-empty.
    if (entries.isEmpty()) {
        MessagePane(
            icon = Icons.Outlined.FileDownload,
            title = stringResource(R.string.downloads_empty),
            body = stringResource(R.string.downloads_empty_body),
            modifier = modifier,
        )
        return
    }

    // Shared by three consumers: the first row's focusRequester, the side-nav handoff and
    // TakeInitialFocus.
    val firstRow = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Non-null exactly while the delete dialog is open. It is also the key that re-runs both
    // effects below.
    var confirming by remember { mutableStateOf<DownloadEntry?>(null) }
    // Focus that a dismissed dialog hands back to the row that opened it (after a delete, to the
    // row above it) — set by onRemove and onConfirm, read by the restore effect below.
    var returnTo by remember { mutableStateOf<FocusRequester?>(null) }
    // A plain map rather than snapshot state, so adding a requester never triggers recomposition.
    // Each non-first id keeps one requester for as long as this composition lives.
    val rowFocus = remember { mutableMapOf<Any, FocusRequester>() }
    // The first row's requester is firstRow, the one the side nav hands focus to.
    fun requesterOf(id: Any) = if (id == entries.first().id) firstRow else rowFocus.getOrPut(id) { FocusRequester() }

    // Dialog dismiss → programmatic focus restore once the dialog's gone.
    LaunchedEffect(confirming) {
        // The effect runs on every change of confirming. Opening the dialog exits here, so
        // restoring focus happens only on the transition back to null. It also runs on the first
        // composition, where returnTo is still null.
        if (confirming != null) return@LaunchedEffect
        val target = returnTo ?: return@LaunchedEffect
        // Cleared before the retries so that a later, unrelated close of the dialog cannot send
        // focus back to this stale target.
        returnTo = null
        // Re-request across several frames so the freshly laid-out row
        // takes focus.
        repeat(8) {
            // requestFocus can throw while the requester is not yet attached to a laid-out row.
            // runCatching swallows that error, and the loop simply tries again on the next frame.
            runCatching { target.requestFocus() }
            // Suspends until the next frame, so the eight attempts span roughly eight frames. That
            // gives the list time to re-lay out after a removal.
            withFrameNanos { }
        }
    }

    // Side-nav handoff: focus entry lands on the first row; back closes the
    // dialog if one is open.
    DisposableEffect(handoff, confirming) {
        // Whenever the side nav hands focus into this screen, firstRow.took() is called, and its
        // result is what focusEntry returns.
        handoff?.focusEntry = { firstRow.took() }
        // Returns true only when a back press closed the open dialog. Otherwise it returns false,
        // so back is left for the caller to handle.
        handoff?.onBack = {
            if (confirming != null) {
                // Closing the dialog through back leaves returnTo as onRemove set it, so the
                // restore effect sends focus back to the row that opened the dialog.
                confirming = null
                true
            } else false
        }
        // Clears both hooks when the screen leaves composition, and before they are registered
        // again whenever handoff or confirming changes.
        onDispose {
            handoff?.focusEntry = null
            handoff?.onBack = null
        }
    }

    // The Box stacks the confirm dialog above the list column.
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = contentHorizontalPadding, top = 18.dp, end = contentHorizontalPadding),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = stringResource(R.string.downloads_title),
                    style = MaterialTheme.typography.headlineSmall,
                    color = MoodColors.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                // Only finished entries are counted, but the total below sums bytes across every
                // visible entry, partial downloads included. For example, a finished
                // 1,400,000,000-byte entry plus a half-done one at 320,000,000 bytes gives a count
                // of 1 and 1,720,000,000 bytes, which is about 1640.3 MB and therefore shows as
                // "1.6 GB".
                val downloadedCount = entries.count { it.state == DownloadState.Downloaded }
                val total = entries.sumOf { it.bytes }
                // The summary string receives the finished count, the formatted total and the
                // formatted free space, in that order.
                Text(
                    text = stringResource(
                        R.string.downloads_summary,
                        downloadedCount,
                        formatSize(total),
                        formatSize(freeBytes),
                    ),
                    style = MaterialTheme.typography.labelLarge,
                    color = MoodColors.textTertiary,
                )
            }
            Text(
                text = stringResource(R.string.downloads_hint),
                style = MaterialTheme.typography.labelLarge,
                color = MoodColors.textTertiary,
                modifier = Modifier.padding(start = contentHorizontalPadding, top = 4.dp),
            )

            // listState is shared with TakeInitialFocus, so the initial focus request can act on
            // this same list.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = contentHorizontalPadding,
                    end = contentHorizontalPadding,
                    top = 12.dp,
                    bottom = 28.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying rows by id keeps each row's composition, and so its focus requester,
                // attached to its entry when other entries are removed or reordered.
                items(entries, key = { it.id }) { entry ->
                    val rowRequester = requesterOf(entry.id)
                    // When playbackRequest returns null for the id, the tap does nothing and
                    // onPlay is not called.
                    DownloadRow(
                        entry = entry,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(rowRequester),
                        onPlay = {
                            val request = DownloadCenter.shared.playbackRequest(entry.id)
                            if (request != null) onPlay(entry, request)
                        },
                        onPauseOrResume = { onPauseOrResume(entry) },
                        onRemove = {
                            // Remember the row so a cancelled dialog hands
                            // focus back here.
                            returnTo = rowRequester
                            confirming = entry
                        },
                    )
                }
            }
        }

        // Confirm delete.
        confirming?.let { entry ->
            ConfirmDialog(
                title = stringResource(R.string.delete_download_question, entry.title),
                confirm = stringResource(R.string.action_delete),
                cancel = stringResource(R.string.action_no),
                onConfirm = {
                    // The removed row can't take focus back, so the row above it does; a removed
                    // first row hands firstRow to the row below it.
                    entries.getOrNull(entries.indexOfFirst { it.id == entry.id } - 1)?.let { returnTo = requesterOf(it.id) }
                    onRemove(entry)
                    confirming = null
                },
                onCancel = { confirming = null },
            )
        }
    }

    // Runs on every composition of a non-empty list. It receives the same firstRow that the
    // handoff and the first list item use.
    TakeInitialFocus(firstRow, listState, autoFocus)
}

/**
 * A fixed 104dp row: a clickable surface takes the remaining width, followed by an optional
 * pause/resume button and then a delete button. onRemove is reached both from a long press on the
 * surface and from the delete button.
 */
@Composable
internal fun DownloadRow(
    entry: DownloadEntry,
    onPlay: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    onPauseOrResume: () -> Unit = {},
) {
    // Downloaded is matched by equality while Paused is matched by type. These two flags drive the
    // status text, the play glyph and the pause/resume button.
    val isFinished = entry.state == DownloadState.Downloaded
    val isPaused = entry.state is DownloadState.Paused
    // The fixed height keeps every row the same size whether or not the subtitle or progress bar
    // is shown.
    Row(modifier = modifier.fillMaxWidth().height(104.dp), verticalAlignment = Alignment.CenterVertically) {
        // The whole row surface plays; a long press removes.
        Surface(
            onClick = onPlay,
            modifier = Modifier.weight(1f).fillMaxHeight(),
            onLongClick = onRemove,
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = MoodColors.surface,
                contentColor = MoodColors.textPrimary,
                focusedContainerColor = MoodColors.surfaceElevated,
                focusedContentColor = MoodColors.textPrimary,
            ),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(
                    border = BorderStroke(1.5.dp, MoodColors.focus),
                    shape = RoundedCornerShape(10.dp),
                ),
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
        ) {
            Row(
                modifier = Modifier.fillMaxSize().padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The faint backdrop stays visible behind the artwork area. The last ArtworkImage
                // argument is passed positionally as false.
                Box(
                    modifier = Modifier
                        .width(110.dp)
                        .fillMaxHeight()
                        .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Poster thumbnail.
                    ArtworkImage(
                        artwork = Artwork.of(entry.id),
                        label = entry.title,
                        imageUrl = entry.posterUrl,
                        modifier = Modifier.fillMaxSize(),
                        false,
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        entry.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank subtitle drops the whole line rather than leaving an empty gap.
                    if (entry.subtitle.isNotBlank()) {
                        Text(
                            entry.subtitle,
                            style = MaterialTheme.typography.labelLarge,
                            color = MoodColors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // Downloading shows a label and a progress bar, Paused shows the bytes fetched
                    // so far, and every other state, Downloaded included, falls to the held-size
                    // text.
                    when (val state = entry.state) {
                        is DownloadState.Downloading -> {
                            Text(
                                downloadingLabel(entry, state.progress),
                                style = MaterialTheme.typography.labelLarge,
                                color = MoodColors.gold,
                            )
                            Spacer(Modifier.height(4.dp))
                            // Thin progress bar; the fill is drawn only when
                            // the progress is known.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(3.dp)
                                    .background(Color.White.copy(alpha = 0.18f), CircleShape),
                            ) {
                                // A negative progress means the total is unknown, so only the
                                // track is drawn. For example, progress 0.36 fills 36% of the
                                // track's width.
                                if (state.progress >= 0f) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth(state.progress)
                                            .fillMaxHeight()
                                            .background(MoodColors.gold, CircleShape),
                                    )
                                }
                            }
                        }
                        // Paused: shows what's already downloaded.
                        is DownloadState.Paused -> Text(
                            stringResource(R.string.download_paused_so_far, formatSize(entry.bytes)),
                            style = MaterialTheme.typography.labelLarge,
                            color = MoodColors.textSecondary,
                        )
                        else -> Text(
                            stringResource(R.string.download_held, formatSize(entry.bytes)),
                            style = MaterialTheme.typography.labelLarge,
                            color = MoodColors.textTertiary,
                        )
                    }
                }
                // Paused rows get a visible play glyph on the row surface itself.
                if (isPaused) {
                    // The glyph sits inside the clickable surface, so selecting it plays the
                    // entry, just like the rest of the row.
                    Spacer(Modifier.width(12.dp))
                    Box(
                        modifier = Modifier.size(38.dp).background(MoodColors.gold, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = stringResource(R.string.play),
                            tint = MoodColors.background,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
            }
        }

        // Pause ↔ resume for unfinished downloads, placed before delete.
        if (!isFinished) {
            // Shown only while the download is unfinished. The icon and label flip between resume
            // and pause according to isPaused.
            Spacer(Modifier.width(8.dp))
            RowAction(
                icon = if (isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                label = stringResource(
                    if (isPaused) R.string.resume_download else R.string.pause_download,
                ),
                onClick = onPauseOrResume,
            )
        }

        Spacer(Modifier.width(8.dp))
        // Always shown, finished or not. It only opens the confirmation dialog in
        // DownloadsContent.
        RowAction(
            icon = Icons.Outlined.DeleteOutline,
            label = stringResource(R.string.delete_download),
            onClick = onRemove,
        )
    }
}

/**
 * A 56dp circular button that grows 8% when focused. label becomes the icon's content description,
 * since the button carries no visible text.
 */
@Composable
private fun RowAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(56.dp),
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = MoodColors.surfaceElevated,
            contentColor = MoodColors.textSecondary,
            focusedContainerColor = MoodColors.focus,
            focusedContentColor = MoodColors.onAccent,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, MoodColors.goldBright),
                shape = CircleShape,
            ),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(26.dp))
        }
    }
}

/**
 * The in-progress label: percent + byte progress, bytes "so far" when the
 * total is unknown, or a waiting label before any bytes arrive.
 */
private fun downloadingLabel(entry: DownloadEntry, progress: Float): String = when {
    // The percent is truncated, so 0.369 shows as 36. With 320,000,000 of 900,000,000 bytes, the
    // label shows 305 MB of 858 MB.
    progress >= 0f ->
        SettingsStore.text(
            R.string.downloading_progress,
            (progress * 100).toInt(),
            formatSize(entry.bytes),
            formatSize(entry.totalBytes),
        )
    // Reached only when progress is negative, meaning the total is unknown. It reports bytes so
    // far once any bytes exist, and otherwise shows the waiting label. SettingsStore.text is used
    // because this function is not composable and so cannot call stringResource.
    entry.bytes > 0L -> SettingsStore.text(R.string.downloading_so_far, formatSize(entry.bytes))
    else -> SettingsStore.text(R.string.download_waiting)
}

/** Human-readable size (MB, or GB from 1024 MB up), kept left-to-right. */
private fun formatSize(bytes: Long): String {
    // Zero or negative byte counts both show as "0 MB", the same as a size that rounds down.
    if (bytes <= 0) return PlaybackControls.ltr("0 MB")
    // Uses binary megabytes: 1,048,576 bytes make 1 MB.
    val mb = bytes / 1_048_576.0
    // The switch to GB happens at 1024 MB: 1,073,741,824 bytes shows "1.0 GB", while 1,073,000,000
    // bytes is about 1023.3 MB and shows "1023 MB". Locale.US keeps a dot as the decimal separator
    // whatever the device locale.
    val text = if (mb >= 1024) String.format(Locale.US, "%.1f GB", mb / 1024) else String.format(Locale.US, "%.0f MB", mb)
    // Every return path, including the zero case, passes through PlaybackControls.ltr.
    return PlaybackControls.ltr(text)
}

@Preview(device = "id:tv_4k", showBackground = true, backgroundColor = 0xFF000000)
@Composable
private fun DownloadsPreview() {
    MoodTvTheme { }
}

// Compose compiler singleton for a DownloadsContent sample lambda.
object ComposableSingletonsDownloadsScreenKt {

    // Composable lambdas that capture nothing are kept in singletons so they
    // aren't recreated on every recomposition.
    internal val downloadsPreview: @Composable () -> Unit =
        {
            val preview = listOf(
                DownloadEntry(
                    id = "vod-1",
                    title = "The Girl in the River",
                    subtitle = "2026  •  1h 32m  •  Thriller",
                    url = "http://panel/movie/1.mkv",
                    posterUrl = null,
                    bytes = 1_400_000_000L,
                    totalBytes = 1_400_000_000L,
                    state = DownloadState.Downloaded,
                    path = "/files/vod-1.mkv",
                ),
                DownloadEntry(
                    id = "s1-e2",
                    title = "The Tide Turns",
                    subtitle = "S01E02 • Low Water",
                    url = "http://panel/series/2.mkv",
                    posterUrl = null,
                    bytes = 320_000_000L,
                    totalBytes = 900_000_000L,
                    state = DownloadState.Downloading(0.36f),
                    path = "/files/s1-e2.mkv",
                ),
            )
            DownloadsContent(
                preview,
                12_000_000_000L,
            )
        }
}
