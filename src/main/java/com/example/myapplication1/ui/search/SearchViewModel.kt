package com.example.myapplication1.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.CatalogService
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.SearchHit
import com.example.myapplication1.data.tmdb.CastDirectory
import com.example.myapplication1.data.tmdb.Genre
import com.example.myapplication1.data.tmdb.GenreDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives the Search screen.
 *
 * Turns the keyboard into a stream: every keystroke is debounced and only the newest
 * list of matches survives.
 */
class SearchViewModel(
    private val service: CatalogService = Catalogs.getService(),
    private val subscriberId: String = Catalogs.SUBSCRIBER,
) : ViewModel() {

    /** Raw text exactly as typed. */
    private val query = MutableStateFlow("")

    /** The genre the viewer tapped on, when they browse by category instead of typing. */
    private val _picked = MutableStateFlow<Genre?>(null)

    /** The genre currently browsed, if any — lets the screen show which category is on. */
    val picked: StateFlow<Genre?> = _picked.asStateFlow()

    /** What the Search screen shows. */
    val uiState: StateFlow<SearchUiState> =
        query
            .map { it.trim() }
            .distinctUntilChanged()
            // An emptied field clears at once; typed text waits for a pause.
            .debounce { if (it.isEmpty()) 0L else 250L }
            .combine(_picked) { text, genre -> text to genre }
            // A fresh query cancels the search still running for the previous one.
            .transformLatest { (text, genre) ->
                // Browsing wins over typing: an explicit category pick is the viewer's
                // most recent intent.
                if (genre != null) {
                    emit(
                        SearchUiState.Results(
                            searchingWhileSlow { genreHits(genre) },
                            genre = genre,
                        ),
                    )
                    return@transformLatest
                }

                if (text.isEmpty()) {
                    emit(SearchUiState.Idle)
                    return@transformLatest
                }

                // Name matches stream in per section; each section's hits are appended.
                var pooled = emptyList<SearchHit>()
                // Results follow the declaration order of CatalogSection.entries. While pooled is
                // still empty, for example when the first section found nothing, the next section
                // may still show the spinner.
                for (section in CatalogSection.entries) {
                    val fetch: suspend () -> List<SearchHit> = {
                        service.search(text, subscriberId, setOf(section))
                    }
                    // Only the first section may show the spinner; later ones run on the
                    // default dispatcher.
                    val chunk =
                        if (pooled.isEmpty()) searchingWhileSlow(fetch)
                        else withContext(Dispatchers.Default) {
                            fetch()
                        }
                    // distinctBy keeps the first hit per item id, so an item already shown from an
                    // earlier section keeps its place.
                    pooled = (pooled + chunk).distinctBy { it.item.id }
                    emit(SearchUiState.Results(pooled, pending = true))
                }

                // The finale adds what only the directories know: the named genre and the
                // work of a named person.
                val genreMatch = GenreDirectory.match(text)
                val cast = CastDirectory.findWork(text)
                val genreHits = genreMatch?.let { genreHits(it) } ?: emptyList()
                // Name matches come first, so a title also found by genre stays where it was.
                val merged = (pooled + genreHits).distinctBy { it.item.id }
                emit(
                    SearchUiState.Results(
                        merged,
                        genre = genreMatch,
                        person = cast?.person,
                        personTitles = cast?.titles?.map { it.item } ?: emptyList(),
                    ),
                )
            }
            .stateIn(
                scope = viewModelScope,
                // Keep the current result a moment through rotation, but stop upstream work
                // once nobody is watching.
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = SearchUiState.Idle,
            )

    /** Called on every keystroke. Only the latest value is searched. */
    fun onQueryChange(value: String) {
        // Typing takes over from category browsing.
        if (value.isNotBlank()) _picked.value = null
        // Clearing the pick before the query changes lets combine briefly search the old text with
        // no genre. The new text replaces it after the debounce.
        query.value = value
    }

    /** Called when the viewer picks a genre from the catalog's own grouping. */
    fun onGenrePicked(genre: Genre?) {
        // Passing null returns to the typed-text results. Picking the same genre again emits
        // nothing, because StateFlow skips equal values.
        _picked.value = genre
    }

    /** Every title of a genre, movies first. */
    private suspend fun genreHits(genre: Genre): List<SearchHit> {
        val titles = GenreDirectory.titlesOf(genre)
        return titles.movies.map { SearchHit(it, CatalogSection.Movies) } +
            titles.series.map { SearchHit(it, CatalogSection.Series) }
    }

    /**
     * Runs [work] on the default dispatcher; if it hasn't finished after
     * [SEARCHING_AFTER_MS] the UI flips to [SearchUiState.Searching].
     */
    private suspend fun <T> FlowCollector<SearchUiState>.searchingWhileSlow(
        work: suspend () -> T,
    ): T =
        coroutineScope {
            // Running the work as a child of coroutineScope means a newer query, which cancels
            // this block through transformLatest, also cancels the pending search. A failure in
            // work is rethrown by await.
            val pending = async(Dispatchers.Default) { work() }
            val settledInTime =
                withTimeoutOrNull(SEARCHING_AFTER_MS) { pending.join() }
            // withTimeoutOrNull gives null only when the timer ran out, since join returns Unit.
            // Emitting here rather than inside async keeps every emission on the collector's
            // coroutine, and the spinner is shown at most once before await waits for the result.
            if (settledInTime == null) emit(SearchUiState.Searching)
            pending.await()
        }

    private companion object {
        /** How long a search may run before the spinner shows. */
        const val SEARCHING_AFTER_MS = 300L
    }
}
