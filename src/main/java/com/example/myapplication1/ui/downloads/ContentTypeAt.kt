/*
 * Adapts a per-entry content-type function into an index lookup over a fixed list of entries.
 */
package com.example.myapplication1.ui.downloads

import com.example.myapplication1.data.DownloadEntry

private class ContentTypeAt(
    private val contentType: (DownloadEntry) -> Any?,
    private val items: List<DownloadEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
