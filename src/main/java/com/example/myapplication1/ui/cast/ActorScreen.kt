/*
 * Shows one cast member's page. ActorRoute starts with the CastMember it is given, loads a fuller
 * record and the list of titles in the background, and passes both to ActorContent. ActorContent
 * sorts the titles into films and series and lists a header, up to two poster rows, or an
 * empty-state message. While titles is null the screen counts as still loading, and the empty
 * message is held back until it is not. ActorHeader shows a photo, the name and a subtitle that
 * reflects the loading state.
 */
package com.example.myapplication1.ui.cast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.example.myapplication1.R
import com.example.myapplication1.data.Artwork
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.tmdb.CastDirectory
import com.example.myapplication1.data.tmdb.CastMember
import com.example.myapplication1.data.tmdb.CastTitle
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.components.ArtworkImage
import com.example.myapplication1.ui.components.MessagePane
import com.example.myapplication1.ui.components.PosterRow
import com.example.myapplication1.ui.components.TakeInitialFocus
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Shows one cast member together with the films and series they appear in.
 */
@Composable
fun ActorRoute(
    person: CastMember,
    modifier: Modifier = Modifier,
    onSelect: (MediaItem) -> Unit = {},
    onBack: () -> Unit = {},
) {
    // Null means the titles have not arrived yet. Keying remember on person.id resets this to null
    // when a different person is shown, so the old list never shows under the new name.
    var titles by remember(person.id) { mutableStateOf<List<CastTitle>?>(null) }
    // Starts as the caller's person so the header can draw at once. It is replaced only if the
    // directory returns a record.
    var head by remember(person.id) { mutableStateOf(person) }

    // The effect is keyed on person.id, so it is cancelled and restarted when the person changes.
    // The person is fetched before the titles, so titles wait for that call. The copy keeps the
    // fetched role and falls back to the caller's role when the fetched one is null.
    LaunchedEffect(person.id) {
        // Show what is already known while the full record and the titles load.
        CastDirectory.person(person.id)?.let { head = it.copy(role = it.role ?: person.role) }
        // Once this makes titles non-null, the header subtitle and the empty check switch from
        // loading to results.
        titles = CastDirectory.titlesOf(person.id)
    }

    ActorContent(
        person = head,
        titles = titles,
        modifier = modifier,
        onSelect = onSelect,
        onBack = onBack,
    )
}

@Composable
fun ActorContent(
    person: CastMember,
    titles: List<CastTitle>?,
    modifier: Modifier = Modifier,
    onSelect: (MediaItem) -> Unit = {},
    onBack: () -> Unit = {},
) {
    val listState = rememberLazyListState()
    val firstRowRequester = remember { FocusRequester() }

    // Any kind other than Series counts as a film, and the original order is kept. Null titles
    // become an empty list here, so no rows render while loading.
    val films = titles.orEmpty()
        .filter { it.item.kind != MediaKind.Series }
        .map { it.item }
    val series = titles.orEmpty()
        .filter { it.item.kind == MediaKind.Series }
        .map { it.item }

    // A preview handler runs before the focused poster sees the key, so Back is caught even deep
    // in a row. Only KeyDown is consumed. Returning false lets every other key reach the children.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MoodColors.background)
            // Back or Escape leaves the screen.
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown &&
                    (event.key == Key.Back || event.key == Key.Escape)
                ) { onBack(); true } else { false }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 26.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Fixed keys let the LazyColumn keep the header's state when the rows below appear
            // after loading.
            item(key = "head") {
                ActorHeader(person = person, titles = titles)
            }

            if (films.isNotEmpty()) item(key = "films") {
                PosterRow(
                    title = stringResource(R.string.actor_movies),
                    items = films,
                    onItemClick = onSelect,
                    firstItemFocusRequester = firstRowRequester,
                )
            }

            if (series.isNotEmpty()) item(key = "series") {
                PosterRow(
                    title = stringResource(R.string.actor_series),
                    items = series,
                    onItemClick = onSelect,
                    firstItemFocusRequester = if (films.isEmpty()) firstRowRequester else null,
                )
            }

            // Loading finished but there is nothing to list.
            if (titles != null && films.isEmpty() && series.isEmpty()) item(key = "empty") {
                // A fixed height gives the empty message room in a list that has no other content.
                MessagePane(
                    icon = Icons.Outlined.PersonSearch,
                    title = stringResource(R.string.actor_none),
                    body = stringResource(R.string.actor_none_body, person.name),
                    modifier = Modifier.height(320.dp),
                )
            }
        }

        // The flag is true only when some poster row exists, which is exactly when
        // firstRowRequester is attached to a row.
        TakeInitialFocus(firstRowRequester, listState, films.isNotEmpty() || series.isNotEmpty())
    }
}

@Composable
private fun ActorHeader(person: CastMember, titles: List<CastTitle>?) {
    Row(
        modifier = Modifier.padding(horizontal = contentHorizontalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(132.dp)
                .background(MoodColors.surface, CircleShape),
        ) {
            ArtworkImage(
                artwork = Artwork.of(person.name),
                label = person.name,
                imageUrl = person.photoUrl,
                modifier = Modifier.fillMaxSize(),
                false,
            )
        }

        Spacer(Modifier.width(22.dp))

        Column {
            Text(
                text = person.name,
                style = MaterialTheme.typography.displaySmall,
                color = MoodColors.textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = when {
                    // Example: while loading the subtitle reads the searching text. With an empty
                    // list it shows the role, or the generic cast string when the role is null.
                    titles == null -> stringResource(R.string.actor_searching)
                    titles.isEmpty() -> person.role ?: stringResource(R.string.cast)
                    else -> buildList {
                        // The role goes first only when present. For role "Self" and three titles
                        // the text is "Self  ·  " followed by the count string for 3. With no
                        // role, only the count is shown.
                        person.role?.let(::add)
                        add(stringResource(R.string.actor_count, titles.size))
                    }.joinToString("  ·  ")
                },
                style = MaterialTheme.typography.titleMedium,
                color = MoodColors.textSecondary,
            )
        }
    }
}
