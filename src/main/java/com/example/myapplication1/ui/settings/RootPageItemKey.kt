package com.example.myapplication1.ui.settings

import com.example.myapplication1.data.Playlist

/** Per-index `key` lambda for the root page's items, built from the per-item [key]. */
internal class RootPageItemKey(
    private val key: (Playlist) -> Any,
    private val items: List<Playlist>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, since Compose lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
