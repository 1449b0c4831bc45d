package com.example.myapplication1.ui.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.example.myapplication1.data.Artwork
import com.example.myapplication1.data.Episode
import com.example.myapplication1.data.PlaybackQueue
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.ResumeStore
import com.example.myapplication1.data.Season
import com.example.myapplication1.data.TitleDetail
import com.example.myapplication1.data.playbackRequest
import com.example.myapplication1.ui.components.ArtworkImage
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.theme.MoodColors

/** Fixed width shared by every episode card; the still keeps 16:9 within it. */
private val EpisodeCardWidth = 220.dp

/**
 * One season: its label over a row of episode cards, each showing how much of it was watched
 * according to [marks]. [firstFocus], when given, is attached to the first card.
 */
@Composable
fun SeasonSection(
    season: Season,
    marks: Map<String, ResumeStore.Mark>,
    onPlayEpisode: (Episode) -> Unit,
    firstFocus: FocusRequester? = null,
    modifier: Modifier = Modifier,
) {
    val episodes = season.episodes
    Column(modifier) {
        Text(
            season.label,
            Modifier.padding(start = contentHorizontalPadding, bottom = 10.dp),
            style = MaterialTheme.typography.headlineSmall,
            color = MoodColors.textPrimary,
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = contentHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val episodeItem = EpisodeItem(episodes, marks, onPlayEpisode, firstFocus)
            // Episode ids are the keys, so a card's focus follows its episode.
            itemsIndexed(episodes, key = { _, ep -> ep.id }) { index, _ -> episodeItem(this, index) }
        }
    }
}

/** One episode: its still with the watched part underlined, then its label and title. */
@Composable
fun EpisodeCard(
    episode: Episode,
    watchedFraction: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(8.dp)
    Surface(
        onClick = onClick,
        modifier = modifier.width(EpisodeCardWidth),
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = MoodColors.surface,
            contentColor = MoodColors.textPrimary,
            focusedContainerColor = MoodColors.surfaceElevated,
            focusedContentColor = MoodColors.textPrimary,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(1.5.dp, MoodColors.focus), shape = shape),
        ),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                ArtworkImage(Artwork.of(episode.id), episode.title, episode.posterUrl, Modifier.fillMaxWidth().fillMaxHeight(), false)
                // An unwatched episode shows no bar at all.
                if (watchedFraction > 0f) {
                    Box(
                        Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(Color.White.copy(alpha = 0.18f)),
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth(watchedFraction.coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(MoodColors.gold),
                        )
                    }
                }
            }
            Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                Text(episode.label, color = MoodColors.gold, style = MaterialTheme.typography.labelLarge)
                Text(
                    episode.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }
}

/**
 * The watched share of this episode by its resume [mark]: 0 with no mark. The mark's own length
 * counts first, then the episode's listed duration; with neither known it is 0.
 */
internal fun Episode.watchedFraction(mark: ResumeStore.Mark?): Float {
    if (mark == null) return 0f
    val lengthMs = mark.durationMs.takeIf { it > 0 } ?: durationSeconds?.times(1000L) ?: return 0f
    if (lengthMs <= 0) return 0f
    return (mark.positionMs.toFloat() / lengthMs).coerceIn(0f, 1f)
}

/**
 * Plays [episode] of [detail]: the series' episodes become the player's queue, with this one
 * current, before [onPlay] gets its request.
 */
internal fun startEpisode(detail: TitleDetail, onPlay: (PlaybackRequest) -> Unit, episode: Episode) {
    PlaybackQueue.openEpisodes(detail.episodes, episode, detail.title)
    onPlay(episode.playbackRequest(detail.title))
}
