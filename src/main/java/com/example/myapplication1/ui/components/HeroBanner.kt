/*
 * Draws a fixed-height TV hero banner by stacking layers in one rounded Box: backdrop artwork on
 * the right, two gradient scrims, a text column with badge, title, tagline, meta chips and an
 * action row, and an optional page indicator. The caller supplies the page position, download
 * state, list membership and callbacks, and the private helpers only render them. Play, My List
 * and Download share HeroActionHeight and HeroActionPadding so the row lines up, and Download is
 * composed only while LicenseGate.downloadsAllowed is true. The action row reports focus through
 * onFocusWithinChanged, and an optional FocusRequester lets the caller move focus onto Play.
 */
package com.example.myapplication1.ui.components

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.example.myapplication1.R
import com.example.myapplication1.data.Artwork
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.DownloadState
import com.example.myapplication1.data.HeroItem
import com.example.myapplication1.data.license.LicenseGate
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme

/**
 * Public, fixed banner height: the root Box takes exactly this height and clips to it, so a long
 * title or extra chips are cut off rather than growing the banner.
 */
val HeroHeight = 252.dp

/**
 * Hero banner with backdrop, title, meta chips and a row of actions that
 * all share one height and padding.
 */
@Composable
fun HeroBanner(
    hero: HeroItem,
    pageCount: Int,
    selectedPage: Int,
    onPlay: () -> Unit,
    onAddToList: () -> Unit,
    modifier: Modifier = Modifier,
    playFocusRequester: FocusRequester? = null,
    downloadState: DownloadState = DownloadState.Idle,
    onDownload: () -> Unit = {},
    inMyList: Boolean = false,
    // Fires when focus enters/leaves the hero's CTA row.
    onFocusWithinChanged: (Boolean) -> Unit = {},
) {
    // The clip makes the backdrop and both scrims follow the 14dp corners, because none of the
    // child layers clips itself.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(HeroHeight)
            .clip(RoundedCornerShape(14.dp)),
    ) {
        // The artwork sits at the right end at full height but covers only 58% of the width, so
        // the left 42% is left to the background and the text column.
        ArtworkImage(
            artwork = hero.artwork, label = hero.title, imageUrl = hero.backdropUrl,
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(0.58f),
        )

        // The horizontal scrim is opaque up to 42% of the width, 55% alpha at 72%, and clear at
        // the right edge. On a 1000dp banner the artwork starts at 1000 − 580 = 420dp, exactly
        // where the opaque band ends, so the artwork's hard left edge is always hidden.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to MoodColors.background,
                    0.42f to MoodColors.background,
                    0.72f to MoodColors.background.copy(alpha = 0.55f),
                    1f to Color.Transparent,
                ),
            ),
        )
        // The bottom 45% fades to the solid background, darkening the lower part of the artwork
        // behind the chips and buttons.
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.45f).background(
                Brush.verticalGradient(0f to Color.Transparent, 1f to MoodColors.background),
            ),
        )

        // At 78% width the column overlaps the artwork by 36% of the banner. The scrims above are
        // what keep the text readable there.
        Column(
            modifier = Modifier.fillMaxHeight().fillMaxWidth(0.78f)
                .padding(start = 22.dp, top = 18.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Badge(hero.badge)
            Spacer(Modifier.height(10.dp))
            // The title is capped at two lines with an ellipsis, which keeps the column within the
            // fixed HeroHeight.
            Text(hero.title, style = MaterialTheme.typography.displayLarge, color = MoodColors.textPrimary, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank tagline, either empty or only whitespace, drops both the text and its 6dp
            // spacer, so no gap is left above the chips.
            if (hero.tagline.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(hero.tagline, style = MaterialTheme.typography.bodyMedium, color = MoodColors.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }

            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                hero.tags.forEach { MetaChip(it) }
                // The rating chip appears only when rememberTmdbRating returns non-null and is
                // rounded to one decimal, so 7.86 shows as "★ 7.9". format uses the default
                // locale, so the decimal separator follows the device.
                val rating = rememberTmdbRating(hero.asMediaItem())
                if (rating != null) MetaChip("★ %.1f".format(rating))
            }

            Spacer(Modifier.height(14.dp))
            // onFocusChanged on the Row reads hasFocus, which is true while any button inside it
            // is focused. The callback therefore tracks the row as a whole, not a single button.
            Row(
                modifier = Modifier.onFocusChanged { onFocusWithinChanged(it.hasFocus) },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // With no requester, fr is the plain Modifier, and then(fr) adds nothing to the
                // Play button.
                val fr = playFocusRequester?.let { Modifier.focusRequester(it) } ?: Modifier
                // Hero has no left neighbour, so a press-left on Play is
                // routed to the sidebar.
                Button(
                    onClick = onPlay,
                    modifier = Modifier.then(fr).exitLeftToNav().height(HeroActionHeight),
                    scale = ButtonDefaults.scale(focusedScale = 1.06f),
                    shape = ButtonDefaults.shape(shape = RoundedCornerShape(7.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = MoodColors.gold,
                        contentColor = MoodColors.onAccent,
                        focusedContainerColor = MoodColors.goldBright,
                        focusedContentColor = MoodColors.onAccent,
                    ),
                    contentPadding = HeroActionPadding,
                ) {
                    // The icon has no content description because the text label next to it
                    // already names the action.
                    Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.play), style = MaterialTheme.typography.titleMedium)
                }
                // inMyList only switches the button's look. Adding or removing is left to the
                // onAddToList callback.
                MyListButton(saved = inMyList, onClick = onAddToList)
                // Downloads are a Pro capability: the affordance is hidden on
                // Free.
                if (LicenseGate.downloadsAllowed) DownloadButton(state = downloadState, onClick = onDownload)
            }
        }

        // A single page draws no indicator, and neither does a pageCount of zero or below.
        if (pageCount > 1) {
            PageIndicator(
                count = pageCount,
                selected = selectedPage,
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 18.dp, bottom = 14.dp),
            )
        }
    }
}

// One height and padding for every hero action so Play / My List / Download
// line up as a tidy row.
private val HeroActionHeight = 30.dp
/**
 * Only horizontal padding is set, because HeroActionHeight fixes the vertical size of every
 * action.
 */
private val HeroActionPadding = PaddingValues(horizontal = 10.dp)

/** "My List" action: outlined neutral, gold + ✓ when already in list. */
@Composable
private fun MyListButton(saved: Boolean, onClick: () -> Unit) {
    // Unsaved, the button inverts when focused: the container becomes textPrimary and the content
    // becomes onAccent. Saved, it uses gold content and a focus-coloured container instead.
    Button(
        onClick = onClick,
        modifier = Modifier.height(HeroActionHeight),
        scale = ButtonDefaults.scale(focusedScale = 1.06f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(7.dp)),
        colors = ButtonDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.06f),
            contentColor = if (saved) MoodColors.gold else MoodColors.textPrimary,
            focusedContainerColor = if (saved) MoodColors.focus else MoodColors.textPrimary,
            focusedContentColor = MoodColors.onAccent,
        ),
        // Explicit 1dp idle outline (gold when saved, neutral otherwise) with
        // the same 7dp corners as the button shape; matches DownloadButton.
        border = ButtonDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, if (saved) MoodColors.goldDim else MoodColors.outline),
                shape = RoundedCornerShape(7.dp),
            ),
        ),
        contentPadding = HeroActionPadding,
    ) {
        // The leading icon alone switches between Add and Check. The label stays the same string
        // in both states.
        Icon(if (saved) Icons.Filled.Check else Icons.Outlined.Add, null, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.my_list), style = MaterialTheme.typography.titleMedium)
    }
}

/** Download affordance: icon swaps by state; gold when complete, neutral otherwise. */
@Composable
private fun DownloadButton(state: DownloadState, onClick: () -> Unit) {
    // Only Downloaded counts as complete. Downloading and Paused keep the neutral styling, just
    // like Idle.
    val complete = state is DownloadState.Downloaded
    // Idle and Downloaded are matched as single objects, and Downloading and Paused by type.
    // Because these when expressions have no else branch, any new DownloadState case must also be
    // handled here before the code compiles.
    val icon = when (state) {
        DownloadState.Idle -> Icons.Outlined.FileDownload
        is DownloadState.Downloading -> Icons.Outlined.Close
        is DownloadState.Paused -> Icons.Filled.PlayArrow
        DownloadState.Downloaded -> Icons.Filled.DownloadDone
    }
    // The Downloading label is built from the raw percent with no string resource, so 42 reads
    // "42%". Every other state uses a localized string.
    val label = when (state) {
        DownloadState.Idle -> stringResource(R.string.download)
        is DownloadState.Downloading -> "${state.percent}%"
        is DownloadState.Paused -> stringResource(R.string.paused)
        DownloadState.Downloaded -> stringResource(R.string.downloaded)
    }
    // The colours and border repeat MyListButton with complete in place of saved, so both buttons
    // look alike when idle and when focused.
    Button(
        onClick = onClick,
        modifier = Modifier.height(HeroActionHeight),
        scale = ButtonDefaults.scale(focusedScale = 1.06f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(7.dp)),
        colors = ButtonDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.06f),
            contentColor = if (complete) MoodColors.gold else MoodColors.textPrimary,
            focusedContainerColor = if (complete) MoodColors.focus else MoodColors.textPrimary,
            focusedContentColor = MoodColors.onAccent,
        ),
        // Same explicit idle outline as MyListButton.
        border = ButtonDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, if (complete) MoodColors.goldDim else MoodColors.outline),
                shape = RoundedCornerShape(7.dp),
            ),
        ),
        contentPadding = HeroActionPadding,
    ) {
        Icon(icon, null, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * A gold pill whose text is drawn in the background colour. The shape is passed to background
 * only, so the Box itself is not clipped.
 */
@Composable
private fun Badge(text: String) {
    // Because background comes before padding, the gold also fills the 9dp by 4dp padding around
    // the text.
    Box(
        Modifier
            .background(MoodColors.gold, RoundedCornerShape(5.dp))
            .padding(horizontal = 9.dp, vertical = 4.dp),
    ) {
        Text(
            text,
            style = MaterialTheme.typography.labelSmall,
            color = MoodColors.background,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A faint pill at 7% white with secondary-coloured text, used for the hero tags and the rating.
 */
@Composable
private fun MetaChip(text: String) {
    Box(
        Modifier
            .background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(4.dp))
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        Text(text, style = MaterialTheme.typography.labelSmall, color = MoodColors.textSecondary)
    }
}

/**
 * One 3dp bar per page, with the selected bar wider (14dp instead of 10dp) and gold. For count 5
 * and selected 2, the third bar is highlighted. A selected value outside 0 until count highlights
 * none.
 */
@Composable
private fun PageIndicator(count: Int, selected: Int, modifier: Modifier = Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        repeat(count) { idx ->
            val active = idx == selected
            Box(
                Modifier
                    .height(3.dp)
                    .width(if (active) 14.dp else 10.dp)
                    .background(
                        if (active) MoodColors.gold else Color.White.copy(alpha = 0.25f),
                        CircleShape,
                    ),
            )
        }
    }
}

/**
 * The preview is sized 1280×720 and sets five pages with page 2 selected, so it shows the
 * indicator with its third bar active. All callbacks are empty.
 */
@Preview(widthDp = 1280, heightDp = 720)
@Composable
private fun HeroBannerPreview() {
    MoodTvTheme {
        HeroBanner(
            hero = HeroItem(
                id = "1",
                title = "Stranger Things",
                subtitle = "",
                section = CatalogSection.Series,
                badge = "PICK OF THE NIGHT",
                tagline = "A supernatural thriller.",
                tags = listOf("TV SERIES", "4 SEASONS"),
                artwork = Artwork.of("nothing-to-load"),
            ),
            pageCount = 5,
            selectedPage = 2,
            onPlay = {},
            onAddToList = {},
        )
    }
}
