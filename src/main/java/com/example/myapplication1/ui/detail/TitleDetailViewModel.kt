package com.example.myapplication1.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogService
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.TitleDetail
import com.example.myapplication1.data.tmdb.TmdbFacts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads the detail for one [MediaItem] as soon as it is created. A series is
 * fetched through the catalog's series info, anything else through the movie
 * detail.
 */
class TitleDetailViewModel(
    private val item: MediaItem,
    private val service: CatalogService = Catalogs.getService(),
) : ViewModel() {

    private val _uiState = MutableStateFlow<TitleUiState>(TitleUiState.Loading)
    val uiState: StateFlow<TitleUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Reset first so a retry shows Loading again; each call launches its own fetch, and
        // whichever finishes last sets the state.
        _uiState.value = TitleUiState.Loading
        viewModelScope.launch {
            runCatching {
                when (item.kind) {
                    // A series with no seriesId is still requested, with 0 as the id.
                    MediaKind.Series -> service.seriesInfo(item.seriesId ?: 0)
                    else -> service.movieDetail(item)
                }
            }.onSuccess { detail ->
                _uiState.value = when {
                    // Checked before the fallbacks and the TMDb lookup, so a series without
                    // seasons never reaches Ready; other kinds skip this check.
                    item.kind == MediaKind.Series && detail.seasons.isEmpty() ->
                        TitleUiState.Failed(SettingsStore.text(R.string.no_episodes))

                    else -> TitleUiState.Ready(withTmdbFacts(fallingBackTo(detail, item), item))
                }
            }.onFailure { error ->
                _uiState.value = TitleUiState.Failed(
                    error.message ?: SettingsStore.text(R.string.title_load_failed),
                )
            }
        }
    }

    // TMDb fills in the rating and, where the catalog has none, the trailer
    // link. A miss leaves the detail as it was.
    private suspend fun withTmdbFacts(detail: TitleDetail, item: MediaItem): TitleDetail {
        val facts = TmdbFacts.of(item, true) ?: return detail
        // TMDb's rating replaces the catalog's, formatted to one decimal in the default locale
        // (6.84 becomes "6.8"); its trailer only fills a missing one.
        return detail.copy(
            rating = facts.rating?.let { "%.1f".format(it) } ?: detail.rating,
            trailerUrl = detail.trailerUrl ?: facts.trailerUrl,
        )
    }

    // The catalog detail can come back with a blank title or without artwork
    // or stream; those are filled in from the list row's item.
    private fun fallingBackTo(detail: TitleDetail, item: MediaItem) = detail.copy(
        title = detail.title.ifBlank { item.title },
        posterUrl = detail.posterUrl ?: item.posterUrl,
        backdropUrl = detail.backdropUrl ?: item.posterUrl,
        streamUrl = detail.streamUrl ?: item.streamUrl,
    )
}
