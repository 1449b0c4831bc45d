package com.example.myapplication1.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.painter.BrushPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.network.HttpException
import coil3.request.ImageRequest
import coil3.size.Dimension
import coil3.size.Size
import com.example.myapplication1.data.Artwork
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Hosts that are upgraded to HTTPS. Entries match the host OR any subdomain; any other origin is left
 * exactly as the server sent it.
 */
private val PINNED_HOSTS = listOf("tmdb.org", "themoviedb.org", "api.media-host.example")

/** This URL with an `http://` origin upgraded to `https://` for a pinned host. Pure. */
fun String?.overHttps(): String? =
    if (this != null && startsWith("http://") && pinned()) "https://" + removePrefix("http://") else this

/**
 * The opposite-scheme rewrite of this URL for the one-shot onError retry:
 * https→http only for hosts that are not pinned, and http→https for any host.
 * Null when there is no alternative, which disables the retry. Pure.
 */
fun String?.otherScheme(): String? = when {
    // A null URL has no alternative scheme, so no retry happens.
    this == null -> null
    startsWith("https://") -> ("http://" + removePrefix("https://")).takeUnless { it.pinned() }
    startsWith("http://") -> "https://" + removePrefix("http://")
    else -> null
}

private fun String.pinned(): Boolean {
    val host = substringAfter("://").substringBefore('/').substringBefore(':')
    // The leading dot makes this a subdomain match: "a.tmdb.org" matches, while "nottmdb.org" does
    // not.
    return PINNED_HOSTS.any { host == it || host.endsWith(".$it") }
}

/**
 * Shared artwork renderer. With a URL (outside previews) the image is loaded asynchronously; for a
 * non-logo image the artwork gradient is its placeholder, error and fallback painter. Without a URL the
 * card shows the gradient and, if [showLabel], the label.
 *
 * The decode size follows the box's measured constraints, so Coil doesn't decode at the source resolution.
 */
@Composable
fun ArtworkImage(
    artwork: Artwork,
    label: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    showLabel: Boolean = true,
    isLogo: Boolean = false
) {
    // No image loads in previews.
    val isPreview = LocalInspectionMode.current
    // A URL is ignored in previews, so the label path below draws there even when imageUrl is set.
    val showImage = imageUrl != null && !isPreview
    // A non-logo image carries the gradient through its placeholder/error painters, so the background box is
    // skipped for it; with no image, or for a logo, the box itself is drawn with the gradient.
    val gradientAsPainter = showImage && !isLogo
    // The brush is rebuilt only when artwork changes, which keeps fallbackPainter stable too.
    val brush = remember(artwork) { Brush.verticalGradient(listOf(artwork.top, artwork.bottom)) }
    // remembered so the painter instance stays stable across recompositions
    val fallbackPainter = remember(brush) { BrushPainter(brush) }

    // BoxWithConstraints exposes the constraints that size the decode. clipToBounds keeps a Crop
    // image that overflows the box inside the card.
    BoxWithConstraints(
        modifier
            .then(if (gradientAsPainter) Modifier else Modifier.background(brush))
            .clipToBounds(),
        contentAlignment = Alignment.Center
    ) {
        if (showImage) {
            val context = LocalContext.current

            // Flips to true when a load fails for a non-HTTP reason, kicking one automatic retry on the opposite
            // scheme (http↔https). Keyed on imageUrl so a new URL starts over.
            val triedAlt = remember(imageUrl) { mutableStateOf(false) }
            // Pinned hosts are upgraded to https; after a failure the opposite scheme is used instead.
            val resolved = remember(imageUrl, triedAlt.value) { imageUrl.overHttps().let { if (triedAlt.value) it.otherScheme() else it } }
            // Keyed on resolved so that flipping triedAlt builds a new request and Coil loads
            // again. Keyed on constraints so a resize also rebuilds it. A box bounded at 320 px
            // wide with unbounded height decodes at Size(320, Undefined).
            val request = remember(context, resolved, constraints) {
                ImageRequest.Builder(context)
                    .data(resolved)
                    .size(constraints.toArtworkSize())
                    .listener(
                        // Diagnostics only: one line per failed load — host, thrown error, file type — without
                        // the path, query or credentials of the URL.
                        onError = { _, result ->
                            if (!triedAlt.value && result.throwable !is HttpException && resolved.otherScheme() != null) {
                                // First failure: retry once on the opposite scheme before conceding to the fallback.
                                triedAlt.value = true
                            } else {
                                val source = resolved.orEmpty()
                                val host = source.substringAfter("://").substringBefore('/').substringBefore('?').substringAfterLast('@')
                                // Extension only (not the full path), capped at five characters.
                                val type = source.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").take(5)
                                // An HTTP error is logged by status code alone, and it never
                                // triggers the scheme retry because the server did answer. Other
                                // errors log the class name and at most 160 characters of the
                                // message.
                                val outcome = (result.throwable as? HttpException)?.let { "HTTP ${it.response.code}" }
                                    ?: "${result.throwable::class.simpleName}: ${result.throwable.message?.take(160)}"
                                android.util.Log.w("MoodArtwork", "Failed $host .$type: $outcome")
                            }
                        },
                    )
                    .build()
            }
            // A cover is cropped to fill the card; a logo fits within the box rather than being cropped, and
            // gets no placeholder/error painter.
            AsyncImage(
                model = request,
                contentDescription = label,
                placeholder = if (gradientAsPainter) fallbackPainter else null,
                error = if (gradientAsPainter) fallbackPainter else null,
                fallback = if (gradientAsPainter) fallbackPainter else null,
                contentScale = if (isLogo) ContentScale.Fit else ContentScale.Crop,
                // a hair of inset keeps the mark clear of the tile edges
                modifier = if (isLogo) Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 10.dp) else Modifier.fillMaxSize()
            )
        } else if (showLabel) {
            Text(
                text = label.uppercase(),
                color = MoodColors.textPrimary.copy(alpha = 0.28f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.5.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Decode size from the box's max constraints; an unbounded or zero axis stays undefined.
 */
private fun Constraints.toArtworkSize(): Size =
    Size(
        if (hasBoundedWidth && maxWidth > 0) Dimension(maxWidth) else Dimension.Undefined,
        if (hasBoundedHeight && maxHeight > 0) Dimension(maxHeight) else Dimension.Undefined
    )
