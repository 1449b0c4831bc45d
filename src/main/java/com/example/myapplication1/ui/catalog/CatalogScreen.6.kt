package com.example.myapplication1.ui.catalog

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.ui.theme.MoodTvTheme

/**
 * Each preview hands CatalogContent one fixed CatalogUiState with the Movies section, so each
 * state can be viewed on its own.
 */
@Preview
@Composable
private fun LoadingPreview() {
    MoodTvTheme { CatalogContent(state = CatalogUiState.Loading, section = CatalogSection.Movies) }
}

@Preview
@Composable
private fun FailedPreview() {
    MoodTvTheme { CatalogContent(state = CatalogUiState.Failed, section = CatalogSection.Movies) }
}

@Preview
@Composable
private fun EmptyPreview() {
    MoodTvTheme { CatalogContent(state = CatalogUiState.Empty, section = CatalogSection.Movies) }
}
