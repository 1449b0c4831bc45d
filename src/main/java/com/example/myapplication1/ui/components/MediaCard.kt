/*
 * Builds the focusable cards a TV screen uses for media: poster cards for rows and grids,
 * continue-watching cards with a progress track, and the rating chip and progress bar they draw
 * inside. Each card wraps its content in a TV Material clickable Surface, which owns the focus
 * scale, border and container colours. A MutableInteractionSource shared with that Surface lets
 * the inner content react to focus, turning the title gold, starting its marquee or recolouring
 * the play badge. Poster cards get their rating from rememberTmdbRating, which reads the TmdbFacts
 * cache first and fetches only on a miss, so on a miss the badge appears a moment later.
 */
package com.example.myapplication1.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.example.myapplication1.R
import com.example.myapplication1.data.ContinueItem
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.tmdb.TmdbFacts
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme

// Fixed size of a poster card.
val PosterCardWidth = 140.dp
val PosterCardHeight = 254.dp

// Continue-watching card width and its thumbnail height.
val ContinueCardWidth = 146.dp
/**
 * The thumbnail has a fixed height rather than an aspect ratio, so 146dp wide by 82dp tall gives a
 * frame of about 1.78:1.
 */
private val ContinueThumbHeight = 82.dp
/**
 * This is width over height for aspectRatio, so a 140dp wide poster image is 210dp tall.
 */
private val PosterAspect = 2f / 3f
/**
 * Live channels are drawn wider than tall, so at 140dp wide the image is about 122dp tall.
 */
private val ChannelAspect = 1.15f

/**
 * A single poster card for rows and grids. The focused state only changes the title
 * (gold, marquee); the border and the slight lift come from the wrapping [Surface].
 *
 * [onLongClick] is handed to the [Surface] as its long-click action. [favourite] stamps
 * a small gold star in the corner. [width] can be null to let the card fill its column
 * instead of a fixed width.
 */
@Composable
fun PosterCard(
    item: MediaItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    favourite: Boolean = false,
    width: Dp? = PosterCardWidth,
) {
    // The Surface reports its focus changes to this source, which is remembered so it survives
    // recomposition. collectIsFocusedAsState turns those events into state that the title styling
    // reads.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Live items switch both the artwork aspect ratio and the image's logo mode.
    val live = item.kind == MediaKind.Live
    // When width is null, the card fills whatever width its parent gives it, such as a grid cell,
    // instead of a fixed 140dp.
    val sized = if (width != null) Modifier.width(width) else Modifier.fillMaxWidth()
    // Land here when backing out of this title, not on the screen's first card.
    val restorer = Modifier.restoreFocus(item.id)
    // The caller's modifier comes first, then focus restoration keyed by item id, then the size,
    // so the sizing applies to the Surface itself.
    Surface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier.then(restorer).then(sized),
        interactionSource = interaction,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = MoodColors.surface,
            contentColor = MoodColors.textPrimary,
            focusedContainerColor = MoodColors.surfaceElevated,
            focusedContentColor = MoodColors.textPrimary,
        ),
        // Slight scale plus a focus border.
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(1.5.dp, MoodColors.focus), shape = RoundedCornerShape(8.dp)),
        ),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Box {
                // Only the width is set here, and the height follows from the aspect ratio, so the
                // image scales with the card width.
                ArtworkImage(
                    artwork = item.artwork,
                    label = item.title,
                    imageUrl = item.posterUrl,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(if (live) ChannelAspect else PosterAspect),
                    isLogo = live,
                )
                // Rating badge in the bottom-start corner, favourite star in the top-end one.
                RatingBadge(item, Modifier.align(Alignment.BottomStart))
                // The first padding insets the badge 5dp from the corner, the background paints
                // the dark circle, and the second padding leaves 3dp of circle around the 11dp
                // star.
                if (favourite) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(5.dp)
                            .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                            .padding(3.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = stringResource(R.string.favourite),
                            tint = MoodColors.gold,
                            modifier = Modifier.size(11.dp),
                        )
                    }
                }
            }
            // Title + one-line subtitle. The gold title is the focus cue.
            Column(Modifier.padding(horizontal = 8.dp, vertical = 7.dp)) {
                // When focused, the title switches from ellipsis to clipping and runs an endless
                // marquee, so a long title scrolls for as long as focus stays. softWrap false
                // keeps it on one line for the marquee to scroll, and when focus leaves it returns
                // to an ellipsized line.
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (focused) MoodColors.goldBright else MoodColors.textPrimary,
                    maxLines = 1,
                    softWrap = false,
                    overflow = if (focused) TextOverflow.Clip else TextOverflow.Ellipsis,
                    modifier = if (focused) Modifier.basicMarquee(iterations = Int.MAX_VALUE) else Modifier,
                )
                // The subtitle ignores focus and is always cut to one ellipsized line.
                Text(
                    text = item.subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MoodColors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The TMDb rating for poster badges. Starts from the [TmdbFacts] cache and fetches
 * the facts when the rating is still missing. `null` while unknown (or when nothing
 * was found) keeps the badge hidden.
 */
@Composable
fun rememberTmdbRating(item: MediaItem): Double? {
    // The state is keyed by item.id, so when a card is reused for another item it starts over from
    // that item's cache entry instead of showing the previous rating. A cache hit shows the rating
    // on the first frame.
    val rating = remember(item.id) { mutableStateOf(TmdbFacts.cached(item)?.rating) }
    // This effect restarts whenever the id changes and fetches only when the cache gave no rating.
    // If the fetch also finds nothing, the value stays null and the badge stays hidden.
    LaunchedEffect(item.id) {
        if (rating.value == null) {
            rating.value = TmdbFacts.of(item)?.rating
        }
    }
    return rating.value
}

/** The TMDb rating chip, drawn only once the rating is known. */
@Composable
private fun RatingBadge(item: MediaItem, modifier: Modifier = Modifier) {
    // While the rating is null, the early return draws nothing, so no empty chip appears.
    val rating = rememberTmdbRating(item) ?: return
    Row(
        modifier
            .padding(5.dp)
            .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Star, null,
            tint = MoodColors.gold,
            modifier = Modifier.size(9.dp),
        )
        Spacer(Modifier.width(3.dp))
        // A rating of 7.456 shows as "7.5". Kotlin's String.format uses the default locale, so
        // some locales print a comma instead.
        Text(
            text = "%.1f".format(rating),
            style = MaterialTheme.typography.labelSmall,
            color = MoodColors.textPrimary,
        )
    }
}

/**
 * A continue-watching card: a thumbnail with a centred play badge, the title, a thin
 * progress bar, and a line with the episode (when present, dot-separated) followed by
 * the time left.
 */
@Composable
fun ContinueCard(
    item: ContinueItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This is the same focus wiring as the poster card, and here it drives the play badge colours
    // as well as the title.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The width is fixed, with no fill-width option, and the focus scale is 1.06 rather than the
    // poster's 1.08.
    Surface(
        onClick = onClick,
        modifier = modifier.width(ContinueCardWidth),
        interactionSource = interaction,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = MoodColors.surface,
            contentColor = MoodColors.textPrimary,
            focusedContainerColor = MoodColors.surfaceElevated,
            focusedContentColor = MoodColors.textPrimary,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(1.5.dp, MoodColors.focus), shape = RoundedCornerShape(8.dp)),
        ),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Box {
                // The positional false is the logo flag, so continue thumbnails always use
                // ordinary artwork mode.
                ArtworkImage(
                    artwork = item.artwork,
                    label = item.title,
                    imageUrl = item.posterUrl,
                    modifier = Modifier.fillMaxWidth().height(ContinueThumbHeight),
                    false,
                )
                // Darkening gradient towards the bottom of the thumbnail.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, MoodColors.background.copy(alpha = 0.75f)),
                            ),
                        ),
                )
                // The 24dp badge sits centred over the thumbnail and gradient. It fills with the
                // focus colour when the card is focused, and its icon switches to onAccent to stay
                // readable.
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .size(24.dp)
                        .background(
                            if (focused) MoodColors.focus else Color.Black.copy(alpha = 0.55f),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = stringResource(R.string.resume),
                        tint = if (focused) MoodColors.onAccent else MoodColors.textPrimary,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }

            Column(Modifier.padding(horizontal = 8.dp, vertical = 7.dp)) {
                // One line, ellipsized.
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (focused) MoodColors.goldBright else MoodColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The bar is placed under the title, 5dp below it.
                ProgressBar(
                    progress = item.progress,
                    modifier = Modifier.padding(top = 5.dp),
                )
                Row(
                    Modifier.padding(top = 5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // With an empty episode, the line shows only the time left. Otherwise it reads
                    // as the episode, " • ", then the time left.
                    if (item.episode.isNotEmpty()) {
                        Text(
                            text = item.episode,
                            style = MaterialTheme.typography.labelSmall,
                            color = MoodColors.textTertiary,
                        )
                        Text(
                            text = " • ",
                            style = MaterialTheme.typography.labelSmall,
                            color = MoodColors.textTertiary,
                        )
                    }
                    Text(
                        text = item.timeLeft,
                        style = MaterialTheme.typography.labelSmall,
                        color = MoodColors.textTertiary,
                    )
                }
            }
        }
    }
}

/** The thin elapsed-fraction track under a continue card title, gold on a faint white track. */
@Composable
private fun ProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // This outer box is the full-width faint track, clipped to rounded ends.
    Box(
        modifier
            .fillMaxWidth()
            .height(2.5.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.12f)),
    ) {
        // The fill width is a fraction of the track. A progress of 0.4 fills 40%, while values
        // outside 0 to 1 are clamped, so 1.3 draws a full bar and -0.2 draws none.
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(MoodColors.gold, CircleShape),
        )
    }
}

@Preview
@Composable
private fun CardsPreview() = MoodTvTheme { }
