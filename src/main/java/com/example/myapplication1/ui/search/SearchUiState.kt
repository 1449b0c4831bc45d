package com.example.myapplication1.ui.search

import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.SearchHit
import com.example.myapplication1.data.tmdb.CastMember
import com.example.myapplication1.data.tmdb.Genre

/** Where the search page is. [Results] can be empty — that's "no matches", not an error. */
sealed interface SearchUiState {
    data object Idle : SearchUiState
    data object Searching : SearchUiState

    /**
     * [pending] marks results that may still be replaced by a newer answer.
     */
    data class Results(
        val hits: List<SearchHit>,
        val genre: Genre? = null,
        /** The performer behind a found role, when there is one, with their titles in [personTitles]. */
        val person: CastMember? = null,
        val personTitles: List<MediaItem> = emptyList(),
        val pending: Boolean = false
    ) : SearchUiState {
        /**
         * Only hits and personTitles count, so a result with just a genre or a person is still
         * empty.
         */
        val isEmpty: Boolean get() = hits.isEmpty() && personTitles.isEmpty()
    }
}
