package com.example.myapplication1.ui.catalog

import androidx.compose.runtime.Composable
import com.example.myapplication1.data.Catalog
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.SampleCatalogs

// Preview content for CatalogContent in its different states.
object ComposableSingletonsCatalogScreenKt {
    @JvmField
    val `lambda-1`: @Composable () -> Unit = {
        CatalogContent(uiState = CatalogUiState.Ready(SampleCatalogs.movies), section = CatalogSection.Movies)
    }

    @JvmField
    val `lambda-2`: @Composable () -> Unit = {
        CatalogContent(uiState = CatalogUiState.Ready(SampleCatalogs.series), section = CatalogSection.Series)
    }

    @JvmField
    val `lambda-3`: @Composable () -> Unit = {
        CatalogContent(uiState = CatalogUiState.Loading, section = CatalogSection.Series)
    }

    @JvmField
    val `lambda-4`: @Composable () -> Unit = {
        CatalogContent(
            uiState = CatalogUiState.Failed("Couldn't reach the server"),
            section = CatalogSection.Series,
        )
    }

    /**
     * A ready catalog with both lists empty, showing the empty-content case rather than loading or
     * failure.
     */
    @JvmField
    val `lambda-5`: @Composable () -> Unit = {
        CatalogContent(
            uiState = CatalogUiState.Ready(Catalog(emptyList(), emptyList())),
            section = CatalogSection.Series,
        )
    }
}
