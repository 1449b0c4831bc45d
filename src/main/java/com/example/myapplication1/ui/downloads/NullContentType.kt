/*
 * Content-type function returning null for every entry, so all entries share one type.
 */
package com.example.myapplication1.ui.downloads

import com.example.myapplication1.data.DownloadEntry

private object NullContentType : (DownloadEntry) -> Any? {
    override fun invoke(item: DownloadEntry): Any? = null
}
