package com.example.myapplication1.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.ui.theme.MoodColors

/**
 * The left rail: the lanes in [destinations], then Settings and Profile, and the catalog update.
 * It shows icons only until focus enters it (the drawer), when the labels open out; while the
 * content is [expanded] it folds away entirely. Right from the rail hands focus to the content
 * through [onEnterContent].
 */
@Composable
fun SideNav(
    destination: NavDestination,
    onSelect: (NavDestination) -> Unit,
    focusRequesters: Map<NavDestination, FocusRequester>,
    onUpdate: () -> Unit,
    busy: Boolean,
    destinations: List<NavDestination>,
    onEnterContent: () -> Boolean,
    expanded: Boolean,
    onDrawerChange: (Boolean) -> Unit,
    channelTitle: String?,
) {
    var open by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(if (expanded && !open) 0.dp else if (open) 210.dp else 64.dp)
            .background(MoodColors.sidebar)
            .onFocusChanged {
                if (it.hasFocus != open) {
                    open = it.hasFocus
                    onDrawerChange(it.hasFocus)
                }
            }
            .onPreviewKeyEvent { event ->
                event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight && onEnterContent()
            }
            .padding(horizontal = 8.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        MoodLogo(maxWidth = if (open) 150.dp else 48.dp, maxHeight = 40.dp)
        Spacer(Modifier.size(12.dp))
        for (lane in destinations) {
            val label = if (lane == NavDestination.Channel) channelTitle ?: stringResource(lane.label)
                else stringResource(lane.label)
            RailItem(lane.icon, label, lane == destination, open, focusRequesters[lane]) { onSelect(lane) }
        }
        Spacer(Modifier.weight(1f))
        RailItem(Icons.Outlined.Refresh, stringResource(if (busy) R.string.checking else R.string.update_now), false, open, null, onUpdate)
        for (lane in listOf(NavDestination.Settings, NavDestination.Profile)) {
            RailItem(lane.icon, stringResource(lane.label), lane == destination, open, focusRequesters[lane]) { onSelect(lane) }
        }
    }
}

@Composable
private fun RailItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    open: Boolean,
    requester: FocusRequester?,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier),
        shape = ClickableSurfaceDefaults.shape(shape = shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) MoodColors.surfaceElevated else MoodColors.sidebar,
            contentColor = if (selected) MoodColors.gold else MoodColors.textSecondary,
            focusedContainerColor = MoodColors.focus,
            focusedContentColor = MoodColors.onAccent,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(1.5.dp, MoodColors.focus), shape = shape)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp))
            if (open) Text(label, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
