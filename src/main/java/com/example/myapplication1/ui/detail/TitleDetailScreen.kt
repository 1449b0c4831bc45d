/*
 * Loads and draws one title's detail page for a TV remote. TitleDetailRoute gets a view model
 * keyed by the title id, collects its state, fetches the cast alongside it and hands both to
 * TitleDetailScreen. TitleDetailScreen chooses between a loading header, a retryable error pane
 * and the full page. The full page, DetailContent, is one lazy list whose action buttons read
 * ResumeStore, MyListStore and DownloadCenter as flows, so their icons and labels change as those
 * stores change. Focus is steered with shared FocusRequesters: the first action takes it on
 * arrival, Down from the actions jumps to the first episode card, and closing the episode picker
 * returns it to the Download action.
 */
package com.example.myapplication1.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Theaters
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.DownloadCenter
import com.example.myapplication1.data.DownloadRequest
import com.example.myapplication1.data.DownloadState
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.MyListStore
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.ResumeStore
import com.example.myapplication1.data.TitleDetail
import com.example.myapplication1.data.license.LicenseGate
import com.example.myapplication1.data.tmdb.CastDirectory
import com.example.myapplication1.data.tmdb.CastMember
import com.example.myapplication1.ui.cast.CastRow
import com.example.myapplication1.ui.components.ArtworkImage
import com.example.myapplication1.ui.components.MessagePane
import com.example.myapplication1.ui.components.TakeInitialFocus
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.theme.MoodColors

/**
 * The detail page of one movie or series: its facts, the actions on it, a series' seasons and
 * the cast. Leaving the page stops any stream warming for it.
 */
@Composable
fun TitleDetailRoute(
    item: MediaItem,
    modifier: Modifier = Modifier,
    onPlay: (PlaybackRequest) -> Unit = {},
    onOpenExternally: (String) -> Unit = {},
    onOpenTrailer: (String) -> Unit = {},
    onOpenActor: (CastMember) -> Unit = {},
    onBack: () -> Unit = {},
) {
    // Keyed by the title, so reopening it finds the detail already loaded.
    val viewModel: TitleDetailViewModel = viewModel(
        key = "detail-${item.id}",
        factory = viewModelFactory { initializer { TitleDetailViewModel(item) } },
    )
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and the
    // screen draws the last value the view model published.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The cast row appears once TMDB answers; a title it doesn't know has none.
    val cast by produceState(emptyList<CastMember>(), item.id) { value = CastDirectory.castOf(item) }
    // Keyed on the title id: a new title disposes the old effect before starting its own, and
    // leaving composition disposes it too; what that disposal does is up to StopWarmingOnDispose.
    DisposableEffect(item.id) { StopWarmingOnDispose() }

    // Retry is wired to the view model's load, whose outcome comes back through uiState rather
    // than through this call.
    TitleDetailScreen(
        state = state,
        entry = item,
        modifier = modifier,
        cast = cast,
        onPlay = onPlay,
        onOpenExternally = onOpenExternally,
        onOpenTrailer = onOpenTrailer,
        onOpenActor = onOpenActor,
        onBack = onBack,
        onRetry = viewModel::load,
    )
}

/**
 * Draws [state] for the list row [entry]. Back closes the episode picker first, then leaves.
 */
@Composable
fun TitleDetailScreen(
    state: TitleUiState,
    entry: MediaItem,
    modifier: Modifier = Modifier,
    cast: List<CastMember> = emptyList(),
    onPlay: (PlaybackRequest) -> Unit = {},
    onOpenExternally: (String) -> Unit = {},
    onOpenTrailer: (String) -> Unit = {},
    onOpenActor: (CastMember) -> Unit = {},
    onBack: () -> Unit = {},
    onRetry: () -> Unit = {},
) {
    // Null until the picker first opens; false afterwards puts focus back on the Download button.
    var picking by remember(entry.id) { mutableStateOf<Boolean?>(null) }
    // Remembered without a key, so it is the same requester in every state; DetailContent attaches
    // it to the Download action, and the effect at the end of this function asks for focus through
    // it.
    val downloadFocus = remember { FocusRequester() }
    // Shared by the activity's BackHandler and the key handler below so both routes behave alike:
    // with the picker open (true) Back only closes it; with it never opened (null) or already
    // closed (false) it leaves through onBack.
    fun back() {
        if (picking == true) picking = false else onBack()
    }

    // Back reaches the page as a key while something in it has focus, and through the activity
    // otherwise (while loading, nothing here can take focus).
    BackHandler { back() }
    // onPreviewKeyEvent sees keys before focused children do; returning true for a Back or Escape
    // key-down consumes it, while key-ups and every other key return false and travel on to the
    // buttons and cards.
    Box(
        modifier
            .fillMaxSize()
            .background(MoodColors.background)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown &&
                    (event.key == Key.Back || event.key == Key.Escape)
                ) { back(); true } else { false }
            },
    ) {
        // Loading shows only the list row's own title and subtitle, so the page has a heading
        // before the detail exists; Failed offers Try again, which calls onRetry.
        when (state) {
            TitleUiState.Loading -> Column(Modifier.padding(horizontal = contentHorizontalPadding, vertical = 26.dp)) {
                Text(entry.title, style = MaterialTheme.typography.displaySmall, color = MoodColors.textPrimary)
                Text(entry.subtitle, style = MaterialTheme.typography.titleMedium, color = MoodColors.textSecondary)
            }

            is TitleUiState.Failed -> MessagePane(
                icon = Icons.Outlined.ErrorOutline,
                title = entry.title,
                body = state.message,
                action = stringResource(R.string.action_try_again),
                onAction = onRetry,
            )

            is TitleUiState.Ready -> {
                // The picker opens only through onPickEpisodes, which the Download action of a
                // series calls; the picker is drawn after this content in the same Box, so it lies
                // on top.
                DetailContent(
                    detail = state.detail,
                    entry = entry,
                    cast = cast,
                    downloadFocus = downloadFocus,
                    onPlay = onPlay,
                    onOpenExternally = onOpenExternally,
                    onOpenTrailer = onOpenTrailer,
                    onOpenActor = onOpenActor,
                    onPickEpisodes = { picking = true },
                )
                // picking is a nullable Boolean, so the comparison with true is needed; null and
                // false both mean no picker.
                if (picking == true) {
                    // Dismissing sets false rather than null, which is what makes the focus effect
                    // below send focus back to the Download button.
                    EpisodePicker(state.detail.seasons, state.detail.title, entry.group, onDismiss = { picking = false })
                }
            }
        }
    }
    // Runs each time picking changes and acts only on false, so the first composition (null)
    // leaves initial focus to TakeInitialFocus. requestFocus throws when no modifier has attached
    // the requester, as when the Download action is absent, and runCatching drops that failure.
    LaunchedEffect(picking) { if (picking == false) runCatching { downloadFocus.requestFocus() } }
}

/**
 * The Ready page. It works out what Play starts from the detail and ResumeStore, builds the action
 * row from the three stores it collects, and keeps the list at its top while the actions have
 * focus unless a touch scroll intervened. The list holds a head item, one item per season for a
 * series, and the cast row.
 */
@Composable
private fun DetailContent(
    detail: TitleDetail,
    entry: MediaItem,
    cast: List<CastMember>,
    downloadFocus: FocusRequester,
    onPlay: (PlaybackRequest) -> Unit,
    onOpenExternally: (String) -> Unit,
    onOpenTrailer: (String) -> Unit,
    onOpenActor: (CastMember) -> Unit,
    onPickEpisodes: () -> Unit,
) {
    // Decided by the list row's kind, not by the loaded detail; it chooses the Play URL, the
    // Download behaviour, the season items and the Down target of the actions.
    val series = entry.kind == MediaKind.Series
    // Kept as a State rather than delegated, because remember below keys on marks.value and
    // SeasonItem receives the State itself.
    val marks = ResumeStore.marks.collectAsStateWithLifecycle()
    val myList by MyListStore.shared.entries.collectAsStateWithLifecycle()
    // A map from item id to DownloadState; only a movie looks itself up in it here.
    val downloads by DownloadCenter.shared.states.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // Attached to Play when there is a URL and to My List otherwise, so one action carries it
    // either way; TakeInitialFocus gets it after the list.
    val firstAction = remember { FocusRequester() }
    // Handed to SeasonItem and used as the Down target of the action row, so Down from any action
    // aims at the first episode of a series.
    val firstEpisodeCard = remember { FocusRequester() }

    // A series plays the episode last watched, else its first; a movie its own stream.
    val episode = remember(detail, marks.value) {
        // ResumeStore is asked which of the episodes' stream URLs was played last, and the answer
        // is matched back by URL. If the third episode of season one was watched after the others,
        // last is its URL and Play targets it; with no match the series' first episode is used.
        // Because remember keys on marks.value, each new resume mark chooses again.
        val last = ResumeStore.mostRecentlyPlayed(detail.episodes.map { it.streamUrl })
        detail.episodes.firstOrNull { it.streamUrl == last } ?: detail.firstEpisode
    }.takeIf { series }
    // For a movie episode is null, so its own streamUrl plays; for a series the chosen episode's
    // URL does, and when no episode was found url is null, which hides Play and Open externally
    // and moves firstAction to My List.
    val url = if (series) episode?.streamUrl else detail.streamUrl
    // The player picks up from the position ResumeStore keeps under the request's URL.
    val resumes = url != null && url in marks.value

    // While the actions hold focus the page stays at its top, unless a finger moved it: that
    // by-hand scroll holds until the list is back at the top.
    val touching = remember { mutableStateOf(false) }
    // Written by the two collectors below; as a key of the third effect, any change to it restarts
    // or stops the keep-at-top collection.
    val byHand = remember { mutableStateOf(false) }
    // True while any action button in the row has focus, from the Row's onFocusChanged.
    var actionsFocused by remember { mutableStateOf(false) }
    // Only a scroll that begins while a finger is down counts as by hand; scrolls caused by moving
    // focus with the remote leave touching false. touching is written by the pointer-input block
    // on the list.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect { if (it && touching.value) byHand.value = true }
    }
    // Every change of the first visible item or its offset goes to ByHandCollector, which is given
    // byHand to write.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect(ByHandCollector<Pair<Int, Int>>(byHand))
    }
    // Restarts whenever focus enters or leaves the actions or byHand changes; when the actions
    // lack focus or the scroll was by hand it returns at once, which also ends the collection a
    // previous run started.
    LaunchedEffect(actionsFocused, byHand.value) {
        if (!actionsFocused || byHand.value) return@LaunchedEffect
        // While this runs, every scroll position reaches ScrollToTopCollector together with the
        // list state.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect(ScrollToTopCollector<Pair<Int, Int>>(listState))
    }

    // pointerInput is keyed on Unit, so touch tracking starts once and is not restarted by
    // recomposition.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { awaitPointerEventScope { trackTouching(touching) } },
        contentPadding = PaddingValues(top = 26.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // Stable keys (head, season-N, cast) let the list keep scroll and focus on the right item
        // when seasons come and go.
        item(key = "head") {
            Row(Modifier.padding(horizontal = contentHorizontalPadding)) {
                // A 150 by 225 dp poster, a 2:3 frame, with the detail's poster URL passed
                // alongside the row's artwork.
                ArtworkImage(entry.artwork, detail.title, detail.posterUrl, Modifier.width(150.dp).height(225.dp), false)
                Spacer(Modifier.width(24.dp))
                Column {
                    Text(
                        detail.title,
                        style = MaterialTheme.typography.displaySmall,
                        color = MoodColors.textPrimary,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The facts line under this gap drops a blank meta line and puts a star before
                    // the rating: a meta line such as 2026 • Drama with rating 7.8 gives both
                    // joined by a bullet, a blank meta line gives only ★ 7.8, and neither gives an
                    // empty line.
                    Spacer(Modifier.height(8.dp))
                    // Year, seasons or runtime, and genres; TMDB's rating after them.
                    Text(
                        listOfNotNull(detail.metaLine().ifBlank { null }, detail.rating?.let { "★ $it" }).joinToString("  •  "),
                        style = MaterialTheme.typography.titleMedium,
                        color = MoodColors.textSecondary,
                    )
                    // A null or blank plot draws nothing, and its 10 dp spacer sits inside the let
                    // so no gap is left behind.
                    detail.plot?.takeIf { it.isNotBlank() }?.let { plot ->
                        Spacer(Modifier.height(10.dp))
                        Text(
                            plot,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MoodColors.textSecondary,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // For a movie no Down target is set, so the default focus search applies.
                    Row(
                        Modifier
                            .onFocusChanged { actionsFocused = it.hasFocus }
                            // Down from the actions goes to the very first episode of a series.
                            .focusProperties { if (series) down = firstEpisodeCard },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        if (url != null) {
                            // The label joins the Play or Resume text with the episode's label
                            // when there is one, so a movie shows just Play or Resume; Resume
                            // appears whenever the URL about to play has a mark in ResumeStore.
                            DetailAction(
                                Icons.Filled.PlayArrow,
                                listOfNotNull(
                                    stringResource(if (resumes) R.string.resume else R.string.play),
                                    episode?.label,
                                ).joinToString(" · "),
                                onClick = {
                                    if (episode != null) {
                                        // A series hands the chosen episode to startEpisode
                                        // together with the detail and onPlay.
                                        startEpisode(detail, onPlay, episode)
                                    } else {
                                        // A movie's request takes its title from the detail and
                                        // its subtitle from the list row.
                                        onPlay(PlaybackRequest(title = detail.title, subtitle = entry.subtitle, url = url))
                                    }
                                },
                                Modifier.focusRequester(firstAction),
                                primary = true,
                            )
                        }
                        // Shown only when the detail carries a trailer URL.
                        detail.trailerUrl?.let { trailer ->
                            DetailAction(Icons.Outlined.Theaters, stringResource(R.string.trailer), { onOpenTrailer(trailer) })
                        }
                        // Same condition as Play, and for a series it opens the chosen episode's
                        // URL.
                        if (url != null) {
                            DetailAction(
                                Icons.AutoMirrored.Outlined.OpenInNew,
                                stringResource(R.string.open_externally),
                                { onOpenExternally(url) },
                            )
                        }
                        // Membership is by item id; the icon follows whatever MyListStore's
                        // entries flow emits after a toggle.
                        val saved = myList.any { it.item.id == entry.id }
                        DetailAction(
                            if (saved) Icons.Filled.Check else Icons.Outlined.Add,
                            stringResource(R.string.my_list),
                            {
                                // The section is chosen from the row's kind, Series or Movies.
                                MyListStore.shared.toggle(
                                    entry,
                                    if (series) CatalogSection.Series else CatalogSection.Movies,
                                )
                            },
                            if (url == null) Modifier.focusRequester(firstAction) else Modifier,
                        )
                        // Downloads are a Pro capability: the action is hidden on Free. A series
                        // chooses its episodes in the picker.
                        if (LicenseGate.downloadsAllowed) {
                            // A series always reads Idle, so its action keeps the Download label
                            // and opens the picker; a movie looks up its own id and falls back to
                            // Idle when the map has no entry.
                            val download = if (series) DownloadState.Idle else downloads[entry.id] ?: DownloadState.Idle
                            DetailAction(
                                if (download == DownloadState.Downloaded) Icons.Filled.DownloadDone else Icons.Outlined.FileDownload,
                                when (download) {
                                    // One branch per download state: Downloading shows its percent
                                    // (42 shows as 42%), Paused and Downloaded show their strings.
                                    DownloadState.Idle -> stringResource(R.string.download)
                                    is DownloadState.Downloading -> "${download.percent}%"
                                    is DownloadState.Paused -> stringResource(R.string.paused)
                                    DownloadState.Downloaded -> stringResource(R.string.downloaded)
                                },
                                {
                                    if (series) {
                                        // Opens the picker through TitleDetailScreen's picking
                                        // flag; focus comes back here when it closes because this
                                        // button carries downloadFocus.
                                        onPickEpisodes()
                                    } else {
                                        // DownloadCenter receives the stream URL and a builder;
                                        // the DownloadRequest is only made when it calls the
                                        // builder, with the value it passes in as the fourth
                                        // field.
                                        DownloadCenter.shared.toggleOrExplain(detail.streamUrl) {
                                            DownloadRequest(entry.id, detail.title, entry.subtitle, it, detail.posterUrl, entry.group)
                                        }
                                    }
                                },
                                Modifier.focusRequester(downloadFocus),
                            )
                        }
                    }
                }
            }
        }

        // Season items exist only for a series; SeasonItem is built once per composition of this
        // content and invoked for each index.
        if (series) {
            val seasonItem = SeasonItem(detail.seasons, detail, onPlay, firstEpisodeCard, marks)
            // Keys come from season numbers, so two seasons with the same number would produce a
            // duplicate key, which LazyColumn rejects.
            itemsIndexed(detail.seasons, key = { _, season -> "season-${season.number}" }) { index, _ ->
                seasonItem(this, index)
            }
        }

        // The cast row is always an item; it receives the empty list until CastDirectory answers.
        item(key = "cast") { CastRow(cast, onOpenActor) }
    }

    // Receives the requester that Play or My List carries, and the list state.
    TakeInitialFocus(firstAction, listState)
}

/** One action under the facts; the primary one is filled with the accent. */
@Composable
private fun DetailAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
) {
    // One shape serves both the button and its border so the outline follows the rounded corners.
    val shape = RoundedCornerShape(7.dp)
    // Primary draws gold with a transparent border; the others draw a faint white fill with an
    // outline. Focused, every action takes onAccent content and grows to 1.06 times its size.
    Button(
        onClick = onClick,
        modifier = modifier.height(34.dp),
        scale = ButtonDefaults.scale(focusedScale = 1.06f),
        shape = ButtonDefaults.shape(shape = shape),
        colors = ButtonDefaults.colors(
            containerColor = if (primary) MoodColors.gold else Color.White.copy(alpha = 0.06f),
            contentColor = if (primary) MoodColors.onAccent else MoodColors.textPrimary,
            focusedContainerColor = if (primary) MoodColors.goldBright else MoodColors.textPrimary,
            focusedContentColor = MoodColors.onAccent,
        ),
        border = ButtonDefaults.border(
            border = Border(BorderStroke(1.dp, if (primary) Color.Transparent else MoodColors.outline), shape = shape),
        ),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        // No content description: the label text beside it names the action.
        Icon(icon, null, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.titleMedium)
    }
}
