/*
 * Shows a titled horizontal row of cast members as circular photo buttons with captions, meant for
 * D-pad navigation on a TV. CastRow owns the scroll state and tracks whether focus is inside the
 * row, so it can jump back to the first item when focus leaves. Each cell brings itself into view
 * when it gains focus. CastFace draws the clickable circle and passes clicks up through onOpen,
 * and CastCaption lays out the text beneath it.
 */
package com.example.myapplication1.ui.cast

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.example.myapplication1.R
import com.example.myapplication1.data.Artwork
import com.example.myapplication1.data.tmdb.CastMember
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.components.ArtworkImage
import com.example.myapplication1.ui.theme.MoodColors

import kotlinx.coroutines.launch

/**
 * Diameter of the clickable circle before scaling; when focused it grows by 1.08, to about 86dp,
 * which is still inside the 120dp cell.
 */
private val FaceSize = 80.dp

/** Fixed width shared by every cast cell. */
private val CellWidth = 120.dp

/**
 * A horizontal row of cast members with a section label; clicking a face calls [onOpen].
 *
 * [firstFocus], when given, is attached to the first card. When focus leaves the row, the row
 * scrolls back to its first item.
 */
@Composable
fun CastRow(
    cast: List<CastMember>,
    onOpen: (CastMember) -> Unit,
    modifier: Modifier = Modifier,
    title: String = stringResource(R.string.cast),
    firstFocus: FocusRequester? = null,
) {
    // An empty list emits nothing, not even the title, so firstFocus is never attached to
    // anything.
    if (cast.isEmpty()) return
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Records whether focus was inside the row, so the reset below runs only when focus goes from
    // inside to outside, not on every focus event.
    var hasFocus by remember { mutableStateOf(false) }

    Column(
        modifier
            .onFocusChanged { state ->
                if (hasFocus && !state.hasFocus) {
                    hasFocus = false
                    // scrollToItem suspends, so it needs a coroutine; it jumps straight to item 0
                    // with no animation.
                    scope.launch { listState.scrollToItem(0) }
                } else if (state.hasFocus) {
                    hasFocus = true
                }
            },
    ) {
        Text(
            title,
            style = MaterialTheme.typography.headlineSmall,
            color = MoodColors.textPrimary,
            modifier = Modifier.padding(start = contentHorizontalPadding, bottom = 10.dp),
        )
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = contentHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keying by id keeps each cell's remembered requester and scope with the same person
            // when the list changes; LazyRow requires these keys to be unique.
            itemsIndexed(cast, key = { _, person -> person.id }) { index, member ->
                val cellRequester = remember { BringIntoViewRequester() }
                // A scope per cell means a pending bring-into-view is cancelled when the cell
                // leaves composition.
                val cellScope = rememberCoroutineScope()
                // The requester and focus listener sit on the cell's Column, which wraps both face
                // and caption, so the whole cell, caption included, is scrolled into view. The
                // listener reports hasFocus when the Surface inside it is focused.
                Column(
                    modifier = Modifier
                        .width(CellWidth)
                        .then(
                            if (index == 0 && firstFocus != null) {
                                // Only the cell at index 0 gets the external requester, so callers
                                // can move focus to the start of the row.
                                Modifier.focusRequester(firstFocus)
                            } else {
                                Modifier
                            },
                        )
                        .bringIntoViewRequester(cellRequester)
                        .onFocusChanged { focus ->
                            if (focus.hasFocus) {
                                // Bring the cell into view again after the next frame, once layout has settled.
                                cellScope.launch {
                                    cellRequester.bringIntoView()
                                    // Waits one frame, so the second call measures the layout
                                    // after the focus scale and scrolling have been applied.
                                    withFrameNanos {}
                                    cellRequester.bringIntoView()
                                }
                            }
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The lambda captures this member, so onOpen gets the person whose face was
                    // clicked.
                    CastFace(member, onClick = { onOpen(member) })
                    Spacer(Modifier.height(8.dp))
                    CastCaption(member)
                }
            }
        }
    }
}

/** One circular face that scales with D-pad focus. */
@Composable
private fun CastFace(member: CastMember, onClick: () -> Unit) {
    // The container is transparent both focused and unfocused, so focus shows only as the larger
    // scale and the circular border.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(FaceSize),
        shape = ClickableSurfaceDefaults.shape(shape = CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = MoodColors.textPrimary,
            focusedContainerColor = Color.Transparent,
            focusedContentColor = MoodColors.textPrimary,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(border = BorderStroke(2.dp, MoodColors.focus), shape = CircleShape),
        ),
    ) {
        // Fills the circle with the surface colour, so the face area is a solid disc beneath the
        // image.
        Box(Modifier
            .fillMaxSize()
            .background(MoodColors.surface, CircleShape)) {
            ArtworkImage(
                Artwork.of(member.name),
                member.name,
                member.photoUrl,
                Modifier.fillMaxSize(),
                false,
            )
        }
    }
}

/** Name and character beneath a face. */
@Composable
private fun CastCaption(member: CastMember, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // With a 120dp cell, long names wrap to at most two centred lines and then end in an
        // ellipsis.
        Text(
            member.name,
            style = MaterialTheme.typography.labelLarge,
            color = MoodColors.textPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // A null role adds neither the spacer nor the second line, so captions differ in height.
        // LazyRow aligns items to the top by default, so the faces still line up.
        member.role?.let { character ->
            Spacer(Modifier.height(2.dp))
            Text(
                character,
                style = MaterialTheme.typography.labelSmall,
                color = MoodColors.textTertiary,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
