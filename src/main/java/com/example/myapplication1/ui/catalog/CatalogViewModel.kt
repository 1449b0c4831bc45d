package com.example.myapplication1.ui.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.CatalogService
import com.example.myapplication1.data.Catalogs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop

/**
 * Loads one catalog section and exposes it as [CatalogUiState].
 *
 * Loading happens off the main thread via the injected [service] supplier.
 * The supplier is invoked on every [load], so the current provider is used.
 */
class CatalogViewModel(
    private val section: CatalogSection,
    private val service: () -> CatalogService = { Catalogs.getService() },
    private val subscriberId: String = Catalogs.SUBSCRIBER,
) : ViewModel() {

    var ordered: OrderedCatalog? = null
    private var loading: Job? = null

    private val _uiState = MutableStateFlow<CatalogUiState>(CatalogUiState.Loading)
    val uiState: StateFlow<CatalogUiState> = _uiState.asStateFlow()

    init {
        // The first fetch starts here, before the revision collector below is running.
        load()
        // Re-fetch whenever the catalog revision changes.
        // drop(1) skips the initial emission so we don't double-load on entry.
        viewModelScope.launch {
            Catalogs.revision.drop(1).collect { load() }
        }
    }

    fun load() {
        // Loading is set at once, so selectCategory does nothing until the fetch finishes.
        _uiState.value = CatalogUiState.Loading
        // A newer load supersedes the one still running, which then writes nothing.
        loading?.cancel()
        loading = viewModelScope.launch {
            val state = try {
                val catalog = withContext(Dispatchers.Default) {
                    service().catalog(section, subscriberId)
                }
                CatalogUiState.Ready(catalog)
            } catch (e: Throwable) {
                // A failure with no message falls back to the generic text.
                CatalogUiState.Failed(e.message ?: "Couldn't reach the server")
            }
            if (isActive) _uiState.value = state
        }
    }

    fun selectCategory(categoryId: String?) {
        val current = _uiState.value
        // Does nothing while Loading or Failed, and when the category is already the selected one.
        if (current is CatalogUiState.Ready && current.selectedCategoryId != categoryId) {
            _uiState.value = current.copy(selectedCategoryId = categoryId)
        }
    }
}
