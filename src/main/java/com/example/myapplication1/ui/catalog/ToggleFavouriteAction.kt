package com.example.myapplication1.ui.catalog

import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.MediaItem

/** [LibraryStore.toggleFavourite] as a stable function reference. */
private class ToggleFavouriteAction(library: LibraryStore) :
    (MediaItem) -> Unit by library::toggleFavourite
