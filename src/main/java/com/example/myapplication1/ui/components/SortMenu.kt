package com.example.myapplication1.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.tv.material3.Icon
import com.example.myapplication1.R
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme

/**
 * Sort control for the TV library: a small circular button showing a sort glyph that,
 * when clicked, opens a compact [Popup] listing the [SortOrder] options. Picking an
 * option calls [onOrderChange] with the chosen order and closes the menu. When open,
 * the currently selected option takes focus; when closed, focus returns to the button.
 *
 * @param order              the currently active [SortOrder].
 * @param onOrderChange      invoked with the newly picked order.
 * @param modifier           applied to the container around the trigger button.
 * @param focusRequester     optional external requester for the trigger button; generated
 *                           internally when null.
 */
@Composable
fun SortButton(
    order: SortOrder,
    onOrderChange: (SortOrder) -> Unit,
    modifier: Modifier = Modifier,
    /** External FocusRequester attached to the trigger button; generated internally when null. */
    focusRequester: FocusRequester? = null
) {
    var expanded by remember { mutableStateOf(false) }
    // The same source is handed to clickable, so its focus events drive isFocused. With indication
    // set to null, the border and background are the only focus cues.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // The internal requester is remembered even when an external one is passed, so the composition
    // slots stay stable if the caller switches between null and non-null.
    val internalFr = remember { FocusRequester() }
    val fr = focusRequester ?: internalFr

    // Border + surface keyed off focus state
    val sortBorder by animateColorAsState(
        targetValue = if (isFocused) MoodColors.focus else MoodColors.outline,
        label = "sortBorder"
    )
    val sortBackground by animateColorAsState(
        targetValue = if (isFocused) MoodColors.surfaceElevated else MoodColors.surface,
        label = "sortBackground"
    )
    // Tint the sort glyph gold when focused or when the sort is non-default (differs from Newest).
    val sortGlyphColor = when {
        isFocused -> MoodColors.gold
        order != SortOrder.Newest -> MoodColors.gold
        else -> MoodColors.textTertiary
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .size(ButtonSize)
                .clip(CircleShape)
                .background(sortBackground)
                .border(
                    width = if (isFocused) 1.5.dp else 1.dp,
                    color = sortBorder,
                    shape = CircleShape
                )
                .focusRequester(fr)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) { expanded = true },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.Sort,
                contentDescription = stringResource(R.string.sort),
                tint = sortGlyphColor,
                modifier = Modifier.size(19.dp)
            )
        }

        // Menu state is rebuilt on every open. Expanded is plain remember, so an open menu does
        // not survive recreation.
        if (expanded) {
            SortMenu(
                order = order,
                onPick = {
                    onOrderChange(it)
                    expanded = false
                },
                onDismiss = { expanded = false }
            )
        }
    }

    // Restore focus to the trigger when the menu closes (all dismiss paths).
    val wasExpanded = remember { mutableStateOf(false) }
    // Keyed on expanded, this runs at first composition and on every open or close. The
    // wasExpanded guard keeps the first run from pulling focus onto the button when the screen
    // appears, so only a real open-to-closed change refocuses it. wasExpanded must be updated
    // after the check.
    LaunchedEffect(expanded) {
        if (!expanded && wasExpanded.value) fr.requestFocus()
        wasExpanded.value = expanded
    }
}

@Composable
private fun SortMenu(
    order: SortOrder,
    onPick: (SortOrder) -> Unit,
    onDismiss: () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    // Place the popup below the trigger button: shift it down by the button height + a 6.dp gap.
    val menuOffsetY = with(LocalDensity.current) { (ButtonSize + 6.dp).roundToPx() }

    Popup(
        alignment = Alignment.TopStart,
        offset = IntOffset(0, menuOffsetY),
        onDismissRequest = onDismiss,
        // focusable: the menu takes D-pad focus while open.
        properties = PopupProperties(focusable = true)
    ) {
        Column(
            modifier = Modifier
                .touchActivatesControls()
                .width(178.dp)
                .background(MoodColors.surfaceElevated, RoundedCornerShape(10.dp))
                .border(1.dp, MoodColors.outline, RoundedCornerShape(10.dp))
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Rows follow the enum's declaration order.
            for (item in SortOrder.entries) {
                NavRow(
                    label = stringResource(item.label),
                    selected = item == order,
                    onClick = { onPick(item) },
                    // Give only the currently-selected option the requester.
                    modifier = if (item == order) Modifier.focusRequester(focusRequester) else Modifier
                )
            }
        }
    }

    // This runs each time the menu opens, because SortMenu leaves composition on close. Every
    // order matches exactly one entry, so the requester is always attached when focus is
    // requested.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

@Preview(showBackground = true, widthDp = 1280, heightDp = 720)
@Composable
private fun SortButtonPreview() {
    MoodTvTheme {
        SortButton(
            order = SortOrder.Newest,
            onOrderChange = {}
        )
    }
}

/**
 * Used for both the button size and the popup offset, so changing it moves the menu with the
 * button.
 */
private val ButtonSize = 36.dp
