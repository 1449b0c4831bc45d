/*
 * Two composables that present a list of licensed hosts and the currently chosen one. Neither
 * keeps any state of its own: both find the current host by comparing each host's url with
 * selectedUrl, and both report the user's action through callbacks, so the caller owns selectedUrl
 * and decides what happens next. HostRow is a one-line summary button with an optional position
 * counter. HostChooser is a dimmed full-screen overlay that moves focus to the current host and
 * reports a pick or a cancel.
 */
package com.example.myapplication1.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.example.myapplication1.R
import com.example.myapplication1.data.license.LicensedHost
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Compact button showing the name of the host whose url is [selectedUrl],
 * or a prompt when none matches. Pressing it invokes [onOpen].
 */
@Composable
fun HostRow(
    hosts: List<LicensedHost>,
    selectedUrl: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // If several hosts share the url, the first one wins, and the counter below uses that same
    // host.
    val selectedHost = hosts.firstOrNull { it.url == selectedUrl }

    // When enabled is false the surface ignores presses, so onOpen is not called.
    Surface(
        onClick = onOpen,
        enabled = enabled,
        colors = ClickableSurfaceDefaults.colors(
            containerColor = MoodColors.background.copy(alpha = 0.55f),
            contentColor = MoodColors.textPrimary,
            focusedContainerColor = MoodColors.surfaceElevated,
            focusedContentColor = MoodColors.textPrimary,
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(border = BorderStroke(1.dp, MoodColors.outline), shape = RoundedCornerShape(11.dp)),
            focusedBorder = Border(border = BorderStroke(1.5.dp, MoodColors.focus), shape = RoundedCornerShape(11.dp)),
        ),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(11.dp)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.01f),
        modifier = modifier
            .fillMaxWidth()
            .height(47.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so accessibility services announce only the
            // host name or prompt in the Text beside it.
            Icon(Icons.Outlined.Dns, contentDescription = null, modifier = Modifier.size(19.dp), tint = MoodColors.focus)
            // weight(1f) gives the name all the width the icon and counter leave over, so a long
            // name is cut with an ellipsis while the counter stays at the right edge.
            Text(
                selectedHost?.name ?: stringResource(R.string.choose_server),
                color = if (selectedHost == null) MoodColors.textTertiary else MoodColors.textPrimary,
                fontSize = 17.sp,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Position of the selected host when there is more than one.
            if (hosts.size > 1) {
                // indexOf finds the same first match that firstOrNull returned, so the position is
                // 1-based. For example, the second of three hosts shows "2/3". When nothing
                // matches, selectedHost is null, indexOf returns -1, and the counter reads "0/3".
                Text(
                    "${ hosts.indexOf(selectedHost) + 1 }/${hosts.size}",
                    color = MoodColors.textTertiary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Full-screen dialog listing [hosts]. Picking one calls [onPick];
 * Back or Escape calls [onCancel].
 */
@Composable
fun HostChooser(
    hosts: List<LicensedHost>,
    selectedUrl: String,
    onPick: (LicensedHost) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This single requester is attached to at most one list item, the one chosen by the rule at
    // the item's modifier.
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the dialog first appears, not again when selectedUrl
    // changes. requestFocus throws when no composed item holds the requester, and runCatching
    // absorbs that. This happens when hosts is empty, when selectedUrl is non-blank but matches no
    // host, or when the matching item is beyond the visible part of the lazy list.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MoodColors.scrim)
            .coversTouches()
            .keepsFocus()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && (event.key == Key.Back || event.key == Key.Escape)) {
                    // Only key-down triggers the cancel, so one press calls onCancel once.
                    // Returning true consumes that event before the list sees it.
                    onCancel()
                    true
                } else {
                    // Every other key, including arrows and select, falls through to the list
                    // items for navigation and clicks.
                    false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The panel takes half the overlay's width and is centred by the Box's contentAlignment.
        Column(
            Modifier
                .fillMaxWidth(0.5f)
                .background(MoodColors.surface, RoundedCornerShape(14.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                stringResource(R.string.choose_server),
                color = MoodColors.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.choose_server_body), color = MoodColors.textTertiary, style = MaterialTheme.typography.labelLarge)
            // The spacer and the body text above it separate the title from the list.
            Spacer(Modifier.height(14.dp))

            // heightIn caps the list at 340dp. Longer host lists scroll inside it, and only the
            // items on screen are composed.
            LazyColumn(
                modifier = Modifier.heightIn(max = 340.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The url is used as the item key, so each host's url must be unique within the
                // list. The items lambda never runs for an empty list, so hosts.first() below is
                // only evaluated when at least one host exists.
                items(hosts, key = { it.url }) { host ->
                    val isSelected = host.url == selectedUrl
                    // When not focused, the selected host differs from the others only by its
                    // focus-coloured content. When focused, every item uses textPrimary plus the
                    // focus border.
                    Surface(
                        onClick = { onPick(host) },
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = MoodColors.surfaceElevated,
                            contentColor = if (isSelected) MoodColors.focus else MoodColors.textPrimary,
                            focusedContainerColor = MoodColors.surfaceElevated,
                            focusedContentColor = MoodColors.textPrimary,
                        ),
                        border = ClickableSurfaceDefaults.border(
                            focusedBorder = Border(border = BorderStroke(1.5.dp, MoodColors.focus), shape = RoundedCornerShape(10.dp)),
                        ),
                        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(10.dp)),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.01f),
                        // Initial focus goes to the selected host, or to the first one when nothing is selected.
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (isSelected || (selectedUrl.isBlank() && host == hosts.first())) Modifier.focusRequester(focus) else Modifier),
                    ) {
                        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                            // A host with a blank name is listed by its url instead.
                            Text(
                                host.name.ifBlank { host.url },
                                style = MaterialTheme.typography.titleMedium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
