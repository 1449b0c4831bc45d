package com.example.myapplication1.ui.detail

import com.example.myapplication1.data.TitleDetail

sealed interface TitleUiState {
    data object Loading : TitleUiState

    /** The resolved detail. For a series it always has at least one season:
     *  a series the catalog returns without seasons is [Failed], not Ready. */
    data class Ready(val detail: TitleDetail) : TitleUiState

    /**
     * Holds the thrown error's own message, or a localized fallback text when it has none.
     */
    data class Failed(val message: String) : TitleUiState
}
