/*
 * Turns a per-playlist content-type function into a per-index lambda over one fixed playlist list.
 */
package com.example.myapplication1.ui.settings

import com.example.myapplication1.data.Playlist

internal class RootPageContentType(
    private val contentType: (Playlist) -> Any?,
    private val items: List<Playlist>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
