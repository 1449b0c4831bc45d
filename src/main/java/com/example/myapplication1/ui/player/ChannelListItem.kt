/*
 * Draws one channel row in a lazy list. It looks up the item at the index and hands ChannelRow the
 * highlight, active and playing flags plus the guide entry on air at nowMs. Tapping reports the
 * index through onTap.
 */
package com.example.myapplication1.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.myapplication1.data.EpgEntry
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.ui.components.onTouchTap

internal class ChannelListItem(
    private val items: List<MediaItem>,
    private val selected: Int,
    private val active: Boolean,
    private val playingUrl: String?,
    private val guideOf: (MediaItem) -> List<EpgEntry>,
    private val nowMs: Long,
    private val onTap: (Int) -> Unit,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val highlighted = index == selected
        // A channel counts as playing only when its streamUrl equals playingUrl exactly.
        val playing = item.streamUrl == playingUrl
        // The programme that is on air right now.
        val programme = guideOf(item).firstOrNull { it.isOn(nowMs) }
        val onClick = { onTap(index) }
        ChannelRow(
            item = item,
            picked = highlighted,
            active = active,
            playing = playing,
            entry = programme,
            nowMs = nowMs,
            modifier = Modifier.onTouchTap(onClick),
        )
    }
}
