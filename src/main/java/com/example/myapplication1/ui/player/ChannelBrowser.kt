/*
 * Renders the in-player live-TV guide rail as one fixed-width Row with a gradient backdrop:
 * categories on the left, the chosen category's channels on the right. ChannelBrowser holds no
 * selection state of its own. The caller owns categoryIndex, channelIndex and the focused column,
 * and gets taps back through onCategory and onChannel with the tapped row index. Each list scrolls
 * itself so the picked row stays near the top whenever the index or the list size changes. Channel
 * rows find their current programme through guideOf and nowMs, and ChannelRow draws it as a
 * caption line plus a progress bar.
 */
package com.example.myapplication1.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.Artwork
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.EpgEntry
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.ui.components.ArtworkImage
import com.example.myapplication1.ui.theme.MoodColors

// Column widths of the in-player guide rail, shared by the list itself and the
// rail's backdrop so the background always matches the content.
private val CategoryColumnWidth = 268.dp
/**
 * The rail's total width is 268 + 372 = 640dp, which ChannelBrowser sets on its outer Row.
 */
private val ChannelColumnWidth = 372.dp

/**
 * Live-TV overlay list with two columns (categories → channels).
 *
 * Each channel row shows the channel's logo, number and title, what's on now
 * and a progress bar for it.
 *
 * @param lineUp the catalog, as displayed.
 * @param categoryIndex category currently browsed.
 * @param channelIndex highlighted row in [lineUp]`[categoryIndex]`.
 * @param column which column holds focus.
 * @param playingUrl the stream actually playing - used to mark the playing channel.
 * @param guideOf what's on for a channel.
 * @param nowMs current wall-clock time.
 */
@Composable
fun ChannelBrowser(
    lineUp: List<CatalogCategory>,
    categoryIndex: Int,
    channelIndex: Int,
    column: BrowserColumn,
    playingUrl: String,
    guideOf: (MediaItem) -> List<EpgEntry>,
    nowMs: Long,
    modifier: Modifier = Modifier,
    onCategory: (Int) -> Unit = {},
    onChannel: (Int) -> Unit = {},
) {
    // An out-of-range categoryIndex, such as -1 or any index into an empty lineUp, yields an empty
    // channel list instead of throwing, so the right column shows only its header.
    val channels = lineUp.getOrNull(categoryIndex)?.items.orEmpty()
    Row(
        modifier
            .fillMaxHeight()
            .width(CategoryColumnWidth + ChannelColumnWidth)
            .background(
                // Fades out to the right.
                Brush.horizontalGradient(
                    0f to Color.Black.copy(alpha = 0.93f),
                    0.86f to Color.Black.copy(alpha = 0.86f),
                    1f to Color.Transparent,
                )
            ),
    ) {
        // Focus reaches each list only as a Boolean. The unfocused column still tints its picked
        // row, just more faintly.
        CategoryList(lineUp, categoryIndex, column == BrowserColumn.Categories, onCategory)
        Column(
            Modifier
                .width(ChannelColumnWidth)
                .fillMaxHeight()
                .padding(start = 4.dp, end = 12.dp),
        ) {
            Spacer(Modifier.height(20.dp))
            // The header uses the same getOrNull guard as channels, so an invalid index gives a
            // blank title.
            Text(
                lineUp.getOrNull(categoryIndex)?.title.orEmpty(),
                modifier = Modifier.padding(start = 10.dp, bottom = 8.dp),
                style = MaterialTheme.typography.titleMedium,
                color = MoodColors.textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // channelIndex is passed through unchanged and indexes the current category's
            // channels. If it is out of range, no row is picked and the list does not auto-scroll.
            ChannelList(
                channels, channelIndex, column == BrowserColumn.Channels,
                playingUrl, guideOf, nowMs, onChannel,
            )
        }
    }
}

@Composable
private fun CategoryList(
    lineUp: List<CatalogCategory>,
    categoryIndex: Int,
    active: Boolean,
    onCategory: (Int) -> Unit,
) {
    // Keeps up to three rows above the focused category in view.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = (categoryIndex - 3).coerceAtLeast(0))
    // Keyed on both the index and the list size, so it runs again when the selection moves or when
    // lineUp grows after first composition. Worked example: categoryIndex 5 scrolls to item 2,
    // which leaves the picked row fourth from the top; index 1 clamps to item 0. The indices check
    // skips scrolling for an invalid index.
    LaunchedEffect(categoryIndex, lineUp.size) {
        if (categoryIndex in lineUp.indices) state.animateScrollToItem((categoryIndex - 3).coerceAtLeast(0))
    }
    LazyColumn(
        state = state,
        modifier = Modifier
            .width(CategoryColumnWidth)
            .fillMaxHeight(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Rows are keyed by category id, so they keep their identity when the list changes.
        // LazyColumn requires these keys to be unique.
        itemsIndexed(lineUp, key = { _, cat -> cat.id }) { i, category ->
            val picked = i == categoryIndex
            // Modifier order matters here. clip comes before clickable and background, so both the
            // click indication and the tint stay inside the rounded corners. padding comes last,
            // so the tinted area includes the padding around the text.
            Text(
                text = category.title,
                style = MaterialTheme.typography.titleSmall,
                color = MoodColors.textPrimary,
                fontWeight = if (picked) FontWeight.Bold else FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onCategory(i) }
                    .background(
                        when {
                            // Gold is used only when the row is picked and this column has focus.
                            // A picked row in the unfocused column gets a faint white tint.
                            picked && active -> MoodColors.gold.copy(alpha = 0.22f)
                            picked -> Color.White.copy(alpha = 0.07f)
                            else -> Color.Transparent
                        }
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            )
        }
    }
}

@Composable
private fun ChannelList(
    channels: List<MediaItem>,
    channelIndex: Int,
    active: Boolean,
    playingUrl: String,
    guideOf: (MediaItem) -> List<EpgEntry>,
    nowMs: Long,
    onChannel: (Int) -> Unit,
) {
    // Same scrolling scheme as the categories, but with two rows of lead instead of three. For
    // example, channelIndex 7 scrolls to item 5 and channelIndex 1 clamps to item 0.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = (channelIndex - 2).coerceAtLeast(0))
    LaunchedEffect(channelIndex, channels.size) {
        if (channelIndex in channels.indices) state.animateScrollToItem((channelIndex - 2).coerceAtLeast(0))
    }
    LazyColumn(
        state = state,
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Keyed by channel id, so ids must be unique within one category's list.
        itemsIndexed(channels, key = { _, ch -> ch.id }) { i, channel ->
            val picked = i == channelIndex
            // Matching is by stream URL, so every channel sharing the playing URL is marked as
            // playing.
            val playing = playingUrl == channel.streamUrl
            // The guide lookup is remembered per channel key. guideOf therefore runs once per row
            // and is not called again on recomposition unless the channel key changes.
            val programmes = remember(channel) { guideOf(channel) }
            // Re-evaluated only when the programme list or nowMs changes. The first entry whose
            // isOn(nowMs) holds wins, and null means the row shows no progress bar.
            val entry = remember(programmes, nowMs) { programmes.firstOrNull { it.isOn(nowMs) } }
            ChannelRow(
                channel, picked, active, playing, entry, nowMs,
                Modifier.clickable { onChannel(i) },
            )
        }
    }
}

/**
 * Draws one 56dp channel row. The caller supplies the highlight flags and the resolved programme,
 * so the row does no guide lookup of its own.
 */
@Composable
internal fun ChannelRow(
    item: MediaItem,
    picked: Boolean,
    active: Boolean,
    playing: Boolean,
    entry: EpgEntry?,
    nowMs: Long,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(
                when {
                    // The channel highlight uses a stronger white rather than gold. In this row,
                    // gold marks only the playing title and the progress fill.
                    picked && active -> Color.White.copy(alpha = 0.16f)
                    picked -> Color.White.copy(alpha = 0.07f)
                    else -> Color.Transparent
                },
                RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 42dp box with a faint backdrop keeps every logo slot the same size, whatever the
        // artwork.
        Box(
            Modifier
                .size(42.dp)
                .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            ArtworkImage(
                Artwork.of(item.id),
                item.title,
                item.posterUrl,
                Modifier.fillMaxSize(),
                false,
                true,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The number and its spacer are drawn only when channelNumber is non-null, so
                // unnumbered titles start flush with the logo gap.
                item.channelNumber?.let {
                    Text(
                        it.toString(),
                        style = MaterialTheme.typography.labelLarge,
                        color = MoodColors.textTertiary,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // The title turns gold only for the playing channel. Bold marks the picked row, so
                // the two cues can combine.
                Text(
                    item.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (playing) MoodColors.gold else MoodColors.textPrimary,
                    fontWeight = if (picked) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The caption falls back in order: the current programme title, then the localized
            // now-playing text for the playing channel, then a single space. The space keeps the
            // caption line in place, so the title does not shift within the centred column.
            Text(
                entry?.title ?: if (playing) stringResource(R.string.now_playing) else " ",
                style = MaterialTheme.typography.labelLarge,
                color = if (playing) MoodColors.textSecondary else MoodColors.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The track and its fill appear only when a programme is on. progressAt(nowMs) is used
            // directly as the fillMaxWidth fraction, which Compose expects to lie between 0 and 1.
            // For example, 0.25 fills a quarter of the track.
            if (entry != null) {
                Spacer(Modifier.height(3.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(Color.White.copy(alpha = 0.18f), CircleShape),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(entry.progressAt(nowMs))
                            .fillMaxHeight()
                            .background(MoodColors.gold, CircleShape),
                    )
                }
            }
        }
    }
}
