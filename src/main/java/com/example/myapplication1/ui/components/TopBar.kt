/*
 * Builds the top bar of a TV screen as a Compose row: a fixed-width search field on the left, a
 * message ticker filling the middle and an optional sort button on the right. TopBar lays these
 * out and wires focus between them. It passes the sort button's FocusRequester to the search field
 * as its right exit, and the left-nav requester from LocalLeftNavFocusRequester as its left exit.
 * SearchField switches between resting and editing by moving real focus between a focusable
 * capsule and a text input. Both share one interaction source, so focus visuals and onFocusChange
 * follow whichever of the two holds focus. The query text is held by the caller and passes in and
 * out through query and onQueryChange.
 */
package com.example.myapplication1.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme

/**
 * The bar is 42dp tall and the search field 220dp wide; the ticker and sort button share whatever
 * width is left.
 */
private val TopBarHeight = 42.dp
private val SearchWidth = 220.dp

/**
 * Top bar: optional search field, message ticker in the middle and optional sort button.
 */
@Composable
fun TopBar(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    showSearch: Boolean = true,
    showSort: Boolean = false,
    sortOrder: SortOrder = SortOrder.Default,
    onSortOrderChange: (SortOrder) -> Unit = {},
    onFocusChange: (Boolean) -> Unit = {},
    sortFocusRequester: FocusRequester? = null,
    /** Shown in the middle of the screen's width; when empty, it takes no horizontal space. */
    messages: List<String> = emptyList(),
) {
    // Fallback requester for when the caller passes none; a requester from the caller lets outside
    // code move focus onto the sort button.
    val ownSortFocus = remember { FocusRequester() }
    val sortFocus = sortFocusRequester ?: ownSortFocus

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(TopBarHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showSearch) {
            // exitRight is only set with showSort, because sortFocus is attached to a node only
            // when SortButton is composed.
            SearchField(
                query = query,
                onQueryChange = onQueryChange,
                modifier = Modifier.width(SearchWidth),
                exitRight = if (showSort) sortFocus else null,
                // Left from the search field goes out to the left nav.
                exitLeft = LocalLeftNavFocusRequester.current,
                onFocusChange = onFocusChange,
            )
        }

        // weight(1f) gives the ticker all the width the search field and sort button leave, which
        // pins the sort button to the right edge; with no messages its padding drops to zero.
        MessageTicker(
            messages = messages,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(
                    horizontal = if (messages.isEmpty()) 0.dp else 16.dp,
                ),
        )

        if (showSort) {
            SortButton(
                order = sortOrder,
                onOrderChange = onSortOrderChange,
                focusRequester = sortFocus,
            )
        }
    }
}

/**
 * Search field with two states: resting (focusable capsule) and editing (text input focused).
 *
 *  - Center/Enter opens editing and moves focus into the text input.
 *  - Back/Escape or the IME search action closes editing and returns focus to the capsule.
 *  - While editing, left/right keys are consumed so they only move the text cursor.
 *  - Right moves to [exitRight] while resting; left moves to [exitLeft] when the query is empty.
 */
@Composable
private fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    exitRight: FocusRequester? = null,
    exitLeft: FocusRequester? = null,
    onFocusChange: (Boolean) -> Unit = {},
) {
    // The capsule's focusable and the text field share one interaction source, so focused is true
    // while either of them holds focus.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    var editing by remember { mutableStateOf(false) }
    // reclaimIdle marks that leaving editing should pull focus back to the capsule; it starts
    // true, so the first run of the effect below requests focus for the capsule on first
    // composition.
    var reclaimIdle by remember { mutableStateOf(true) }
    val idleFocus = remember { FocusRequester() }
    val inputFocus = remember { FocusRequester() }

    // Drive real app focus between the resting capsule (traversable) and the input (editing).
    LaunchedEffect(editing) {
        // inputFocus is attached only once the editing branch composes the text field; runCatching
        // swallows any exception requestFocus throws.
        if (editing) runCatching { inputFocus.requestFocus() }
        else if (reclaimIdle) {
            // Cleared before requesting, so a later drop out of editing caused by focus moving
            // away does not pull focus back; only Back/Escape and the IME search action set it
            // again.
            reclaimIdle = false
            runCatching { idleFocus.requestFocus() }
        }
    }
    // Losing focus anywhere ends editing, for example leaving with Left on an empty query
    // mid-edit; the caller hears every change, including the initial false.
    LaunchedEffect(focused) {
        if (!focused) editing = false
        onFocusChange(focused)
    }

    // One style for the input, the value text and the hint keeps the text size the same when
    // switching between resting and editing.
    val typeStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp)
    // Focus changes animate the border and background colours; the border also thickens from 1dp
    // to 1.5dp.
    val borderColor by animateColorAsState(
        if (focused) MoodColors.focus else MoodColors.outline,
        label = "searchBorder",
    )
    val bgColor by animateColorAsState(
        if (focused) MoodColors.surfaceElevated else MoodColors.surface,
        label = "searchBackground",
    )

    Row(
        modifier = modifier
            .height(36.dp)
            .then(if (editing) Modifier else Modifier.focusRequester(idleFocus))
            .then(if (editing) Modifier else Modifier.focusable(interactionSource = interactionSource))
            // Accessibility: clicking opens editing.
            .semantics {
                // Sets editing and reports the action as handled; the editing effect then moves
                // focus into the input.
                onClick { editing = true; true }
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Center/Enter opens editing from the resting capsule.
                if (!editing &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) {
                    editing = true
                    return@onPreviewKeyEvent true
                }
                // Back closes editing and returns to traversable resting.
                if (editing && (event.key == Key.Back || event.key == Key.Escape)) {
                    reclaimIdle = true
                    editing = false
                    return@onPreviewKeyEvent true
                }
                // Right leaves only at rest, so while editing it stays with the cursor; Left
                // leaves whenever the query is empty, even mid-edit. Example: with query "abc"
                // while editing, Left gives no target and the key goes on to the text field.
                val target = when (event.key) {
                    Key.DirectionRight -> if (!editing) exitRight else null
                    Key.DirectionLeft -> if (query.isEmpty()) exitLeft else null
                    else -> null
                }
                // With no target the key stays unconsumed; otherwise the result of took() on the
                // target is returned.
                target?.let { it.took() } ?: false
            }
            .onKeyEvent { event ->
                // Editing: own horizontal cursor movement; do not let it escape to chips/rail.
                editing && event.type == KeyEventType.KeyDown &&
                    (event.key == Key.DirectionLeft || event.key == Key.DirectionRight)
            }
            .background(bgColor, RoundedCornerShape(20.dp))
            .border(if (focused) 1.5.dp else 1.dp, borderColor, RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Gold while focused or holding a query, so a filled field stands out even at rest.
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = if (focused || query.isNotEmpty()) MoodColors.gold else MoodColors.textTertiary,
        )
        Spacer(Modifier.width(10.dp))
        // The Box stacks the hint over the value text; with an empty query the value Text draws
        // nothing, so only the hint shows.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (editing) {
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(inputFocus),
                    textStyle = typeStyle.copy(color = MoodColors.textPrimary),
                    singleLine = true,
                    cursorBrush = SolidColor(MoodColors.gold),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        reclaimIdle = true
                        editing = false
                    }),
                    interactionSource = interactionSource,
                )
            } else {
                Text(
                    text = query,
                    color = MoodColors.textPrimary,
                    maxLines = 1,
                    style = typeStyle,
                )
            }
            // The hint shows only at rest with an empty query; while editing, an empty field shows
            // just the cursor.
            if (query.isEmpty() && !editing) {
                Text(
                    text = stringResource(R.string.search_hint),
                    color = MoodColors.textTertiary,
                    style = typeStyle,
                )
            }
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF0A0B0E, widthDp = 1000)
@Composable
private fun TopBarPreview() {
    MoodTvTheme {
        // The preview shows a filled query with no sort button and no messages, so the ticker
        // takes the middle with zero padding.
        TopBar(query = "Universe", onQueryChange = {}, showSort = false)
    }
}
