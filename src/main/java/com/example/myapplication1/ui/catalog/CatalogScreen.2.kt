package com.example.myapplication1.ui.catalog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.HeroItem
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.ui.components.LoadingRails
import com.example.myapplication1.ui.components.MessagePane
import kotlin.collections.emptyList

/**
 * UI for [CatalogUiState]: shimmer rails while loading, a retry pane when the catalog failed,
 * a pane when it loaded but came back empty, or the poster rails.
 *
 * When [selectedCategory] is set, the rails give way to that category's grid. With [headed] the
 * grid also gets the catalog's featured items and the section's suggestions.
 *
 * [onSelectHero] is forwarded to the rails and to the grid.
 */
@Composable
fun CatalogContent(
    state: CatalogUiState,
    section: CatalogSection,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = true,
    onRetry: () -> Unit = {},
    onSelect: (MediaItem) -> Unit = {},
    onSelectHero: (HeroItem) -> Unit = {},
    contentEntry: FocusRequester? = null,
    selectedCategory: CatalogCategory? = null,
    onToggleFavourite: ((MediaItem) -> Unit)? = null,
    isFavourite: (MediaItem) -> Boolean = { false },
    columns: Int = 4,
    headed: Boolean = false,
) {
    // Inside Ready, a picked category is checked before the empty-rows case, so its grid or empty
    // pane shows even when the catalog itself has no rows.
    when (state) {
        CatalogUiState.Loading -> LoadingRails(modifier, autoFocus)
        is CatalogUiState.Failed -> MessagePane(
            icon = Icons.Outlined.CloudOff,
            title = stringResource(
                R.string.catalog_failed_title,
                stringResource(section.word),
            ),
            body = state.message,
            modifier = modifier,
            actionLabel = stringResource(R.string.action_try_again),
            actionIcon = Icons.Outlined.Refresh,
            onAction = onRetry,
            autoFocus = autoFocus,
        )
        is CatalogUiState.Ready -> when {
            // An empty picked category: favourites and watch history each have their own words.
            selectedCategory != null && selectedCategory.items.isEmpty() -> {
                // Only the id "favourites" gets the star wording; any other empty category shows
                // the watch-history icon and text.
                val favourites = selectedCategory.id == "favourites"
                // This pane has no action and never takes focus, whatever autoFocus says.
                MessagePane(
                    icon = if (favourites) Icons.Outlined.StarBorder else Icons.Outlined.History,
                    title = stringResource(
                        if (favourites) R.string.no_favourites else R.string.nothing_watched,
                    ),
                    body = stringResource(
                        if (favourites) R.string.no_favourites_body else R.string.nothing_watched_body,
                    ),
                    modifier = modifier,
                    autoFocus = false,
                )
            }
            // A picked category shows its own grid; headed pages also carry the featured items
            // and the section's suggestions.
            selectedCategory != null -> key(selectedCategory.id) {
                // Keying on the category id makes switching categories start a fresh grid rather
                // than reuse the previous one's remembered state. Featured items and suggestions
                // are passed only for headed pages, and the grid is told it is headed only when
                // autoFocus is also set.
                CategoryGrid(
                    items = selectedCategory.items,
                    modifier = modifier,
                    requester = contentEntry,
                    onSelect = onSelect,
                    onToggleFavourite = onToggleFavourite,
                    isFavourite = isFavourite,
                    columns = columns,
                    featured = if (headed) state.catalog.featured else emptyList(),
                    title = selectedCategory.title,
                    suggestions = if (headed) rememberSuggestions(section) else emptyList(),
                    onSelectHero = onSelectHero,
                    headed = headed && autoFocus,
                )
            }
            // Loaded, but without any rows: say so instead of leaving an empty screen.
            state.catalog.rows.isEmpty() -> MessagePane(
                icon = Icons.Outlined.Inbox,
                title = stringResource(R.string.catalog_empty_title, stringResource(section.word)),
                body = stringResource(R.string.catalog_empty_body, stringResource(section.word)),
                modifier = modifier,
                actionLabel = stringResource(R.string.action_refresh),
                actionIcon = Icons.Outlined.Refresh,
                onAction = onRetry,
                autoFocus = autoFocus,
            )
            else -> CatalogRails(
                catalog = state.catalog,
                modifier = modifier,
                autoFocus = autoFocus,
                onSelect = onSelect,
                onSelectHero = onSelectHero,
                section = section,
                requester = contentEntry,
                onToggleFavourite = onToggleFavourite,
                isFavourite = isFavourite,
            )
        }
    }
}
