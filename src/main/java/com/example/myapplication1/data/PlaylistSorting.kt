package com.example.myapplication1.data

import com.example.myapplication1.R

/** How the Playlists screen lines the sources up. */
enum class PlaylistSorting(val label: Int) {
    /** Alphabetical. */
    ByName(R.string.sorting_by_name),

    /** The order the sources were added. */
    ByAdded(R.string.sorting_by_added)
}
