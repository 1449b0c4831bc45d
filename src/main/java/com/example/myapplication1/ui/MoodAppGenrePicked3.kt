package com.example.myapplication1.ui

import com.example.myapplication1.data.tmdb.Genre
import com.example.myapplication1.ui.search.SearchViewModel

private class MoodAppGenrePicked3(
    private val viewModel: SearchViewModel,
) : (Genre?) -> Unit {
    /**
     * Passes null through unchanged, the same call the back handler makes to clear the pick.
     */
    override fun invoke(genre: Genre?) {
        viewModel.onGenrePicked(genre)
    }
}
