package com.example.myapplication1.ui.catalog

import com.example.myapplication1.data.Catalog
import com.example.myapplication1.data.CatalogCategory

/**
 * State of the catalog screen's own concerns: whether it has loaded, and which
 * category is selected.
 */
sealed interface CatalogUiState {
    data object Loading : CatalogUiState

    /** Loaded with nothing to show. */
    data object Empty : CatalogUiState

    data class Failed(val message: String) : CatalogUiState

    data class Ready(
        val catalog: Catalog,
        /** Id of the selected category, or null when none is selected. */
        val selectedCategoryId: String? = null,
    ) : CatalogUiState {
        /**
         * Null when no id is selected or no category has it; with duplicate ids the first match
         * wins.
         */
        val selectedCategory: CatalogCategory?
            get() = catalog.categories.firstOrNull { it.id == selectedCategoryId }
    }
}
