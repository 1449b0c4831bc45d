/*
 * Shows a modal download picker for one series: a scrim over the whole screen with a centered
 * panel that lists the seasons as chips and the chosen season's episodes as rows. The selected
 * season is a local index that resets whenever a new seasons list is passed. Each row reads its
 * state from the shared DownloadCenter state map, keyed by episode id. A click sends a
 * DownloadRequest to DownloadCenter.shared.toggle. A LaunchedEffect keyed on the season number
 * moves focus to the first row whenever the season changes, and the Back key calls onDismiss.
 */
package com.example.myapplication1.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.example.myapplication1.R
import com.example.myapplication1.data.DownloadCenter
import com.example.myapplication1.data.DownloadRequest
import com.example.myapplication1.data.DownloadState
import com.example.myapplication1.data.Episode
import com.example.myapplication1.data.Season
import com.example.myapplication1.ui.components.coversTouches
import com.example.myapplication1.ui.components.keepsFocus
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme

/**
 * Season/episode picker for downloads, drawn as a full-screen scrim with a
 * centered panel.
 *
 * Whenever the selected season changes, focus moves to the first episode's
 * download row.
 */
@Composable
fun EpisodePicker(
    seasons: List<Season>,
    seriesTitle: String,
    seriesGroup: String? = null,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit = {},
) {
    // An empty list returns before any state, BackHandler or effect is set up, so nothing is drawn
    // and Back is not intercepted.
    if (seasons.isEmpty()) return

    // Keying remember on seasons resets the index to 0 whenever a different list is passed in.
    var seasonIndex by remember(seasons) { mutableIntStateOf(0) }
    // Any index outside 0 until seasons.size falls back to the first season, which exists because
    // of the empty check above.
    val season = seasons.getOrElse(seasonIndex) { seasons.first() }
    // Episodes with no entry in this map are shown as Idle by the row lookup below.
    val downloadStates by DownloadCenter.shared.states.collectAsStateWithLifecycle()

    // One requester is remembered without a key, so the same instance is reattached to whichever
    // row is first in the current season.
    val firstDownloadFocus = remember { FocusRequester() }
    // Back closes the picker.
    BackHandler { onDismiss() }

    // The outer box fills the screen behind the panel and centers it.
    Box(
        modifier
            .fillMaxSize()
            .background(MoodColors.scrim)
            .coversTouches()
            .keepsFocus(),
        contentAlignment = Alignment.Center,
    ) {
        // The panel takes 62% of the available width, on a rounded surface.
        Column(
            Modifier
                .fillMaxWidth(0.62f)
                .background(MoodColors.surface, RoundedCornerShape(12.dp))
                .padding(22.dp),
        ) {
            // The close icon and back label are plain text and icon, not clickable; leaving is
            // done through the Back key handled above.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.choose_episode_download),
                    Modifier.weight(1f),
                    color = MoodColors.textPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Icon(
                    Icons.Filled.Close,
                    null,
                    Modifier.size(16.dp),
                    tint = MoodColors.textTertiary,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(R.string.back),
                    color = MoodColors.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // The season chip row appears only when there is more than one season.
            if (seasons.size > 1) {
                Spacer(Modifier.height(14.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chips are keyed and compared by season number; a click stores the position
                    // of that season found with indexOf.
                    items(seasons, key = { it.number }) { s ->
                        SeasonChip(
                            s.label,
                            s.number == season.number,
                        ) { seasonIndex = seasons.indexOf(s) }
                    }
                }
            }

            // The episode list has a fixed height of 300dp and scrolls inside it.
            Spacer(Modifier.height(14.dp))
            LazyColumn(
                Modifier.height(300.dp),
                contentPadding = PaddingValues(bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Rows are keyed by episode id, and a missing download state defaults to Idle.
                items(season.episodes, key = { it.id }) { ep ->
                    val state = downloadStates[ep.id] ?: DownloadState.Idle
                    // The request's subtitle joins the code and title with " • " and drops blank
                    // parts, so code "S1E2" with a blank title gives just "S1E2".
                    EpisodeDownloadRow(
                        ep,
                        state,
                        onClick = {
                            DownloadCenter.shared.toggle(
                                DownloadRequest(
                                    ep.id,
                                    seriesTitle,
                                    listOf(ep.code, ep.title)
                                        .filter { it.isNotBlank() }
                                        .joinToString(" • "),
                                    ep.streamUrl,
                                    ep.posterUrl,
                                    seriesGroup,
                                ),
                            )
                        },
                        if (ep == season.episodes.first()) {
                            // Only the first episode of the current season gets the focus
                            // requester, so it is the row the effect below focuses.
                            Modifier.focusRequester(firstDownloadFocus)
                        } else {
                            Modifier
                        },
                    )
                }
            }
        }
    }

    // The effect runs on first composition and again each time the season number changes;
    // runCatching swallows the failure when no row holds the requester, such as for a season with
    // no episodes.
    LaunchedEffect(season.number) { runCatching { firstDownloadFocus.requestFocus() } }
}

/**
 * The selected flag changes only the resting colors; when focused, every chip uses the focus
 * colors and grows to 105%.
 */
@Composable
private fun SeasonChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(6.dp))
    Surface(
        onClick = onClick,
        shape = shape,
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) MoodColors.goldDim else MoodColors.surfaceElevated,
            contentColor = if (selected) MoodColors.textPrimary else MoodColors.textSecondary,
            focusedContainerColor = MoodColors.focus,
            focusedContentColor = MoodColors.onAccent,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
    ) { Text(label, Modifier.padding(horizontal = 13.dp, vertical = 7.dp), style = MaterialTheme.typography.labelLarge) }
}

/**
 * Draws one episode as a full-width row, 46dp tall, showing its label, title, a download icon and
 * a status text.
 */
@Composable
private fun EpisodeDownloadRow(
    episode: Episode,
    state: DownloadState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The when covers all four states; Downloading with percent 42 shows "42%", and the other
    // states show a string resource.
    val trailing = when (state) {
        DownloadState.Idle -> stringResource(R.string.download)
        is DownloadState.Downloading -> "${state.percent}%"
        is DownloadState.Paused -> stringResource(R.string.paused)
        DownloadState.Downloaded -> stringResource(R.string.downloaded)
    }
    // Rows keep the same colors when focused apart from the container, and grow only to 101% so
    // the list does not shift.
    val shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(7.dp))
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp),
        shape = shape,
        colors = ClickableSurfaceDefaults.colors(
            containerColor = MoodColors.surfaceElevated,
            contentColor = MoodColors.textPrimary,
            focusedContainerColor = MoodColors.surfaceHover,
            focusedContentColor = MoodColors.textPrimary,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.01f),
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label has a fixed 64dp width so titles line up across rows.
            Text(
                episode.label,
                Modifier.width(64.dp),
                color = MoodColors.gold,
                style = MaterialTheme.typography.labelLarge,
            )
            // The title takes the remaining width and is cut to one line with an ellipsis.
            Text(
                episode.title,
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
            // Only the Downloaded state switches to the done icon with a gold tint; every other
            // state shows the outline download icon.
            Icon(
                if (state == DownloadState.Downloaded) Icons.Filled.DownloadDone else Icons.Outlined.FileDownload,
                null,
                Modifier.size(15.dp),
                tint = if (state == DownloadState.Downloaded) MoodColors.gold else MoodColors.textSecondary,
            )
            Spacer(Modifier.width(7.dp))
            // The status text sits last, after a 7dp gap from the icon.
            Text(trailing, color = MoodColors.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The preview passes no seriesGroup and uses the default no-op dismiss.
 */
@Preview
@Composable
private fun EpisodePickerPreview() {
    MoodTvTheme { EpisodePicker(seasons = PreviewData.seasons, seriesTitle = PreviewData.series.title) }
}
