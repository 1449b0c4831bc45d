/*
 * Maps a list index to the key the given function computes for the entry there.
 */
package com.example.myapplication1.ui.downloads

import com.example.myapplication1.data.DownloadEntry

private class KeyAt(
    private val key: (DownloadEntry) -> Any,
    private val items: List<DownloadEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
