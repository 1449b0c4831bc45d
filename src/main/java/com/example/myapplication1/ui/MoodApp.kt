/*
 * Builds the TV app's root screen: a side navigation rail next to the content area for the
 * selected lane, drawn over a background wash that is painted once per size. MoodApp keeps the
 * navigation state, including the lane, the open title, the open actor, the rail's expansion and
 * drawer state, the search query and the sort order. It decides what is shown in this order: the
 * actor screen first, then a title's detail screen, then the rail and lane row. Selections go
 * through a parental-controls check, and a blocked title is passed to the gate. Focus moves
 * between rail and lane through a shared handoff that is retried frame by frame. The private
 * helpers and classes at the end run the same select logic on explicit MutableState holders
 * instead of MoodApp's local variables.
 */
package com.example.myapplication1.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.myapplication1.data.AppUpdate
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.DistributorChannel
import com.example.myapplication1.data.HeroItem
import com.example.myapplication1.data.LibraryStore
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.data.MediaKind
import com.example.myapplication1.data.MessageBoard
import com.example.myapplication1.data.ParentalControls
import com.example.myapplication1.data.ParentalGate
import com.example.myapplication1.data.PlaybackQueue
import com.example.myapplication1.data.PlaybackRequest
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.playbackRequest
import com.example.myapplication1.data.tmdb.CastMember
import com.example.myapplication1.ui.cast.ActorRoute
import com.example.myapplication1.ui.catalog.CatalogRoute
import com.example.myapplication1.ui.channel.ChannelSlideshow
import com.example.myapplication1.ui.components.FocusRestore
import com.example.myapplication1.ui.components.LocalFocusRestore
import com.example.myapplication1.ui.components.LocalLeftNavFocusRequester
import com.example.myapplication1.ui.components.LocalSortFocusRequester
import com.example.myapplication1.ui.components.NavDestination
import com.example.myapplication1.ui.components.SideNav
import com.example.myapplication1.ui.components.SideNavHandoff
import com.example.myapplication1.ui.components.SortOrder
import com.example.myapplication1.ui.components.TopBar
import com.example.myapplication1.ui.components.took
import com.example.myapplication1.ui.detail.TitleDetailRoute
import com.example.myapplication1.ui.downloads.DownloadsRoute
import com.example.myapplication1.ui.mylist.MyListRoute
import com.example.myapplication1.ui.profile.ProfileRoute
import com.example.myapplication1.ui.search.SearchResults
import com.example.myapplication1.ui.search.SearchUiState
import com.example.myapplication1.ui.search.SearchViewModel
import com.example.myapplication1.ui.settings.SettingsRoute
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import com.example.myapplication1.data.tmdb.Genre
import kotlinx.coroutines.CoroutineScope

// The app shell: the left navigation rail and the section it selects.

// Small, sparse, seeded motifs drawn once into an ImageBitmap behind every section.
private const val MotifCount = 54
/**
 * The fixed seed makes every repaint scatter the motifs in the same way, so resizing keeps the
 * same pattern rather than reshuffling it.
 */
private const val MotifSeed = 12301

/**
 * The gradient runs from the lifted background colour at the centre of the draw area out to the
 * plain background.
 */
private val ShellWashColors = listOf(MoodColors.backgroundLift, MoodColors.background)
/**
 * This radius is in pixels, not dp, so the wash spreads over a different share of the screen
 * depending on display density.
 */
private const val ShellWashRadius = 1400f

/**
 * Returns a modifier that tracks the shell's size and draws the cached wash bitmap behind the
 * content.
 */
@Composable
private fun rememberShellWash(): Modifier {
    // The wash is painted off the main thread whenever the shell's size changes;
    // until the first bitmap arrives the plain background is drawn instead.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // The ink is read during composition and used as a produceState key, so a change of colour
    // starts a fresh paint.
    val shellInk = MoodColors.gold
    // Density is a key as well, because the motif sizes are set in dp and turned into pixels while
    // painting.
    val density = LocalDensity.current
    // produceState keeps its last value when a key changes, so the previous bitmap stays on screen
    // until the new paint finishes, and a paint already running is cancelled.
    val wash by produceState<ImageBitmap?>(null, size, shellInk, density) {
        // The size is zero until the first onSizeChanged, and returning here skips painting an
        // empty bitmap.
        if (size == IntSize.Zero) return@produceState
        // The paint runs on the Default dispatcher so that rasterising the motifs does not block
        // the frame; the result is then assigned back on the composition's context.
        value = withContext(Dispatchers.Default) { paintShellWash(size, shellInk, density) }
    }
    return Modifier
        .onSizeChanged { size = it }
        .drawBehind {
            // When wash is null, before the first paint completes, a flat background rect fills
            // the area instead.
            wash?.let { drawImage(it) } ?: drawRect(MoodColors.background)
        }
}

/**
 * Rasterises the gradient and motifs into a fresh bitmap of exactly the given size, with no
 * Compose UI involved, so it can be called off the main thread.
 */
private fun paintShellWash(size: IntSize, shellInk: Color, density: Density): ImageBitmap {
    // Both dimensions are clamped to at least 1 because a bitmap cannot have a zero width or
    // height.
    val bitmap = ImageBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1))
    val scope = CanvasDrawScope()
    // The canvas wraps the bitmap, so everything drawn through the scope below ends up in the
    // bitmap's pixels.
    val canvas = Canvas(bitmap)
    // The layout direction is fixed to left-to-right; none of the drawing here depends on it.
    scope.draw(density, LayoutDirection.Ltr, canvas, Size(bitmap.width.toFloat(), bitmap.height.toFloat())) {
        // With no center given, the radial gradient is centred in the bitmap.
        drawRect(Brush.radialGradient(ShellWashColors, radius = ShellWashRadius))
        // Motifs are drawn after the gradient so they sit on top of it.
        cinemaMotifs(shellInk)
    }
    return bitmap
}

/**
 * Scatters MotifCount small icons, taking every size, tint, position, angle and shape from one
 * seeded Random stream. The order of the calls matters, because reordering them would change every
 * later draw.
 */
private fun DrawScope.cinemaMotifs(shellInk: Color) {
    // A new Random with the same seed is created on each call, so every bitmap repeats the same
    // sequence.
    val motifRandom = Random(MotifSeed)
    repeat(MotifCount) {
        // nextInt(11) gives 0..10, so each motif box is 13 to 23 dp across; at density 2 that is
        // 26 to 46 px.
        val span = (13 + motifRandom.nextInt(11)).dp.toPx()
        // The alpha is kept between 0.035 and 0.07, which keeps the motifs as faint texture behind
        // the content.
        val ink = shellInk.copy(alpha = 0.035f + motifRandom.nextFloat() * 0.035f)
        // The transforms are applied in order: move to the box's top-left corner, then rotate
        // around the box centre.
        withTransform({
            // Subtracting span keeps the unrotated box inside the bitmap; on a 1920 px wide bitmap
            // with a 40 px span, x falls in 0 to 1880.
            translate(motifRandom.nextFloat() * (size.width - span), motifRandom.nextFloat() * (size.height - span))
            // The pivot is the box centre in local coordinates, so the motif spins in place
            // instead of swinging around the corner.
            rotate(motifRandom.nextFloat() * 360f, Offset(span / 2f, span / 2f))
        }) {
            // nextInt(4) picks one of four shapes with equal chance, and the else branch takes
            // value 3.
            when (motifRandom.nextInt(4)) {
                0 -> filmStrip(span, ink)
                1 -> playBadge(span, ink)
                2 -> clapperboard(span, ink)
                else -> star(span, ink)
            }
        }
    }
}

// Each motif is drawn upright inside its own small box; the caller rotates the whole drawScope.
private fun DrawScope.filmStrip(span: Float, ink: Color) {
    // The strip outline runs from 16% to 84% of the box height, leaving empty space above and
    // below it.
    drawRect(
        color = ink,
        topLeft = Offset(0f, span * 0.16f),
        size = Size(span, span * 0.68f),
        style = Stroke(width = span * 0.06f),
    )
    // Each sprocket hole is a square 9% of the span wide.
    val hole = span * 0.09f
    // Holes start 11% in from the left edge and advance by 2.1 hole widths (18.9% of the span).
    var x = span * 0.11f
    // The loop stops before a hole would cross the right edge. With this spacing, holes start at
    // 0.11, 0.299, 0.488, 0.677 and 0.866 of the span, which gives five per row.
    while (x + hole < span) {
        // The top row sits at 24% of the height, just inside the outline's top edge at 16%.
        drawRect(ink, Offset(x, span * 0.24f), Size(hole, hole))
        // The bottom row starts at 67%, so its holes end at 76%, inside the outline's bottom edge
        // at 84%.
        drawRect(ink, Offset(x, span * 0.67f), Size(hole, hole))
        // The step is applied after both rows are drawn, so the top and bottom holes stay in
        // vertical pairs.
        x += hole * 2.1f
    }
}

/**
 * Draws a ring with a solid play triangle inside it.
 */
private fun DrawScope.playBadge(span: Float, ink: Color) {
    // The stroke is centred on the radius, so half of it extends past the box edge.
    drawCircle(ink, radius = span / 2f, style = Stroke(width = span * 0.07f),
        center = Offset(span / 2f, span / 2f))
    // The triangle's points are at x 0.40 and 0.72, which places its visual weight a little right
    // of centre, as play icons usually are.
    drawPath(
        Path().apply {
            moveTo(span * 0.4f, span * 0.31f)
            lineTo(span * 0.72f, span * 0.5f)
            lineTo(span * 0.4f, span * 0.69f)
            // close() joins the last point back to the first, giving a filled triangle.
            close()
        },
        ink,
    )
}

// A ten-point star: outer and inner radius alternate.
private fun DrawScope.star(span: Float, ink: Color) {
    // center is half the span and serves as both the centre coordinate and the outer radius.
    val center = span / 2f
    // The path traces ten vertices, and drawPath fills it with the ink.
    drawPath(
        Path().apply {
            // Each step moves 36 degrees, so the ten vertices complete one full turn.
            for (point in 0 until 10) {
                // Even vertices are tips at the full radius, and odd vertices are notches at 42%
                // of it. With a 40 px span that means tips at 20 px and notches at 8.4 px from the
                // centre.
                val radius = if (point % 2 == 0) center else center * 0.42f
                // The -90 degree offset puts vertex 0 straight above the centre, so the star
                // stands upright before the caller rotates it.
                val angle = (point * 36f - 90f) * PI.toFloat() / 180f
                val x = center + cos(angle) * radius
                val y = center + sin(angle) * radius
                // The first vertex starts the path, and every later one extends it with a line.
                if (point == 0) moveTo(x, y) else lineTo(x, y)
            }
            // close() draws the last edge from vertex 9 back to vertex 0.
            close()
        },
        ink,
    )
}

/**
 * Draws an outlined body with a solid clapper bar above it. The gap between 32% and 36% of the
 * height separates the two parts.
 */
private fun DrawScope.clapperboard(span: Float, ink: Color) {
    // The body spans 36% to 82% of the box height.
    drawRect(
        color = ink,
        topLeft = Offset(0f, span * 0.36f),
        size = Size(span, span * 0.46f),
        style = Stroke(width = span * 0.06f),
    )
    // The filled bar spans 17% to 32% of the box height.
    drawRect(ink, Offset(0f, span * 0.17f), Size(span, span * 0.15f))
}

// How many frames the shell waits for the section to take focus after a rail pick.
private const val HandoffAttempts = 20

// Moves focus to the given rail item, if there is one that can take it.
internal fun toDrawer(target: FocusRequester?): Boolean =
    target != null && target.took()

/**
 * Root composable of the app: it owns the navigation state and decides whether the actor screen,
 * the detail screen or the rail-and-lane layout is shown. The playback and external-open callbacks
 * default to no-ops, which lets the previews compose it on its own.
 */
@Composable
fun MoodApp(
    modifier: Modifier = Modifier,
    startDestination: NavDestination = NavDestination.LiveTv,
    onPlay: (PlaybackRequest) -> Unit = {},
    onOpenExternally: (String) -> Unit = {},
    onOpenTrailer: (String) -> Unit = {},
) {
    // Collected only so that visibleLanes below is recomputed when the playlists change.
    val playlists by PlaylistStore.playlists.collectAsStateWithLifecycle()
    // The distributor's Channel; null when none is installed.
    val distributorChannel by DistributorChannel.channel.collectAsStateWithLifecycle()
    // Used as a key for the lane filter and for the one-time jump to the Channel lane.
    val hasDistributorChannel = distributorChannel != null
    // The lane list is rebuilt only when the playlists or the channel's presence change.
    // PlaylistStore.active is read inside, so it is taken fresh at each rebuild.
    val visibleLanes = remember(playlists, hasDistributorChannel) {
        // Example: if the only active playlist has includeLiveTv true and includeVod false, Live
        // TV stays and Movies and Series are dropped.
        val active = PlaylistStore.active
        NavDestination.primary.filter { d ->
            when (d) {
                // The Channel lane appears only while a distributor channel is present.
                NavDestination.Channel -> hasDistributorChannel
                // No active playlist means nothing is filtered out.
                NavDestination.LiveTv -> active.isEmpty() || active.any { it.includeLiveTv }
                NavDestination.Movies, NavDestination.Series ->
                    active.isEmpty() || active.any { it.includeVod }
                else -> true
            }
        }
    }
    // When the visible lanes change, move the selection to one that still exists.
    val destinationHolder = remember { mutableStateOf(startDestination) }
    // Lanes are picked by the rail, by the fallback effect and by the start-up jump.
    var destinationState by destinationHolder
    // Example: if the channel disappears while Channel is selected and Live TV is visible, the
    // selection falls back to Live TV rather than to whichever lane happens to be first.
    LaunchedEffect(visibleLanes) {
        // Only an out-of-range selection is replaced, so an ordinary list change keeps the user's
        // lane.
        if (destinationState !in visibleLanes) {
            destinationState =
                if (destinationState == NavDestination.Channel && NavDestination.LiveTv in visibleLanes) {
                    NavDestination.LiveTv
                } else {
                    // Settings is the last resort when the filter leaves no visible lanes.
                    visibleLanes.firstOrNull() ?: NavDestination.Settings
                }
        }
    }
    // The title whose detail screen is open.
    var openTitle by remember { mutableStateOf<MediaItem?>(null) }
    // Shared with the lanes through LocalFocusRestore; its id is set when a detail screen closes.
    val restore = remember { FocusRestore() }
    // True only until the user picks something; once false, the sections are passed autoFocus =
    // false and the start-up jump to Channel is skipped.
    var autoFocusContent by remember { mutableStateOf(true) }
    // Kept here instead of in the search screen so that the top bar and the clearing effect below
    // both work on one value.
    var searchQuery by remember { mutableStateOf("") }
    // Whether the start-up jump to the distributor's Channel has already happened.
    var landedOnChannel by remember { mutableStateOf(false) }
    // One requester for every destination, not only the visible ones, so a lookup by destination
    // always finds an entry.
    val navItemFocus = remember { NavDestination.entries.associateWith { FocusRequester() } }
    // Runs when the channel appears. It moves the start-up screen from Live TV to Channel and then
    // puts focus on the Channel rail item.
    LaunchedEffect(hasDistributorChannel) {
        // The flag is set before the other checks, so even a skipped jump counts as the one
        // attempt.
        if (!hasDistributorChannel || landedOnChannel) return@LaunchedEffect
        landedOnChannel = true
        // The jump happens only if the user is still on Live TV and has not chosen anything yet.
        if (destinationState != NavDestination.LiveTv || !autoFocusContent) return@LaunchedEffect
        destinationState = NavDestination.Channel
        // Wait for the update announcement, then two frames so the rail is composed.
        AppUpdate.announce.first { !it }
        withFrameNanos {}
        withFrameNanos {}
        // Checked again after the waits, in case the user moved to another lane in the meantime.
        if (destinationState == NavDestination.Channel) {
            // runCatching absorbs the exception requestFocus throws when the requester is not yet
            // attached to a composed item.
            runCatching { navItemFocus.getValue(NavDestination.Channel).requestFocus() }
        }
    }
    // Lets each lane keep its saveable state, such as scroll positions, while another lane is
    // showing.
    val holder = rememberSaveableStateHolder()
    // The current section publishes its focusEntry here, and the rail and back handling call it to
    // move focus into the content.
    val handoff = remember { SideNavHandoff() }
    // Set by a rail pick, and cleared once the section has taken focus or the retries run out.
    var handingOff by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }
    // Records the rail's expansion when a detail screen opens, so closing that screen restores it.
    var expandedBeforeDetail by remember { mutableStateOf(false) }
    // Also kept as a holder so the back-key handler sees drawer changes.
    val inDrawerHolder = remember { mutableStateOf(false) }
    var inDrawer by inDrawerHolder
    // Set by a catalog lane when it reaches the top; any expansion change or drawer opening clears
    // it.
    var atTop by remember { mutableStateOf(false) }
    // After a rail pick, retry once per frame until the new section takes focus.
    LaunchedEffect(handingOff, destinationState) {
        if (!handingOff) return@LaunchedEffect
        // The section may need a few frames to compose and install its focusEntry, so each frame
        // is tried once, up to HandoffAttempts times.
        repeat(HandoffAttempts) {
            withFrameNanos {}
            // A missing focusEntry counts as a failed try, not as success.
            if (handoff.focusEntry?.invoke() == true) {
                handingOff = false
                return@LaunchedEffect
            }
        }
        // Given up after 20 frames, so the loop does not run forever on a section that never takes
        // focus.
        handingOff = false
    }
    val searchViewModel: SearchViewModel = viewModel()
    val uiState by searchViewModel.uiState.collectAsStateWithLifecycle()
    // Kept as a State holder so the back-key handler can read the current pick itself.
    val pickedHolder = searchViewModel.picked.collectAsStateWithLifecycle()
    val picked by pickedHolder

    // Leaving the search lane, or opening the drawer, clears the query.
    val searching = destinationState == NavDestination.Search
    // Also triggered by opening the drawer, so the query resets even while the Search lane stays
    // selected.
    LaunchedEffect(searching, inDrawer) {
        // Only a non-empty query is cleared, so this does not send a repeated empty query to the
        // view model.
        if ((!searching || inDrawer) && searchQuery.isNotEmpty()) {
            searchQuery = ""
            searchViewModel.onQueryChange("")
        }
    }
    // A single sort order is shared by Movies, Series and search results, so switching between
    // them keeps the choice.
    var sortOrder by remember { mutableStateOf(SortOrder.Newest) }
    val messages by MessageBoard.messages.collectAsStateWithLifecycle()

    // One catalog pass each time the app is started.
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle starts the block each time the owner reaches STARTED and cancels it when
    // it drops below. A return from the background therefore triggers another update.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            Catalogs.updateAll()
        }
    }
    // In Search, sorting appears only once there are results to sort; elsewhere it appears only on
    // Movies and Series.
    val sortable = if (searching) {
        uiState is SearchUiState.Results
    } else {
        destinationState == NavDestination.Movies || destinationState == NavDestination.Series
    }
    // Runs once, on MoodApp's first composition.
    LaunchedEffect(Unit) {
        Catalogs.warmUp()
    }
    // The ticker's messages and the Channel lane refresh while the shell is shown.
    LaunchedEffect(Unit) { with(DataRefreshLoop()) { invoke() } }
    // Its busy flag is shown on the rail's update control.
    val refreshProgress by Catalogs.refreshProgress.collectAsStateWithLifecycle()

    // The actor whose screen is open.
    val member = remember { mutableStateOf<CastMember?>(null) }

    // Every locked action goes through this one call to the parental gate.
    fun ask(action: () -> Unit) {
        ParentalGate.ask(action)
    }

    // Runs the action directly if parental controls allow the title, otherwise behind the gate.
    fun guarded(item: MediaItem, action: () -> Unit) {
        if (ParentalControls.allows(item)) {
            action()
            return
        }
        ask(action)
    }

    // Checks by id and group because a download entry is not a MediaItem.
    fun guardedDownload(id: String, group: String?, action: () -> Unit) {
        if (ParentalControls.allowsId(id, group)) {
            action()
            return
        }
        ask(action)
    }

    // Live items play straight away; everything else opens the detail screen.
    fun open(item: MediaItem) {
        // A live item whose playbackRequest() is null is ignored, and no detail screen opens for
        // it.
        if (item.kind == MediaKind.Live) {
            val request = item.playbackRequest()
            if (request != null) {
                SettingsStore.rememberChannel(request)
                onPlay(request)
            }
            return
        }
        // Saved so the detail screen's close handler can restore the rail's expansion.
        expandedBeforeDetail = expanded
        // Auto focus is turned off so that the lane, when it shows again, does not grab focus over
        // the restored tile.
        autoFocusContent = false
        openTitle = item
    }

    // The handler the sections get for tiles: the parental check comes first, then open.
    fun select(item: MediaItem) {
        guarded(item) { open(item) }
    }

    // Starts playback of a title from its detail screen: records it as watched and as the last
    // channel, then hands it to the player.
    fun start(item: MediaItem, request: PlaybackRequest) {
        LibraryStore.stageWatched(item, request.url)
        SettingsStore.rememberChannel(request)
        // A queue tuned to another stream no longer applies.
        if (PlaybackQueue.tune(0)?.request?.url != request.url) {
            PlaybackQueue.clear()
        }
        onPlay(request)
    }

    // Checked again here, as well as in select, so playback started from a detail screen also goes
    // through parental controls.
    fun play(item: MediaItem, request: PlaybackRequest) {
        guarded(item) { start(item, request) }
    }

    fun selectHero(item: HeroItem) {
        select(item.asMediaItem())
    }

    // Read once per composition; setting member later recomposes this function.
    val actor = member.value
    // The actor screen takes precedence over the detail screen. The title stays in
    // openTitle, so its detail screen reappears when the actor screen closes.
    if (actor != null) {
        // The actor screen takes the whole area, and the early return below skips the rail and
        // lanes.
        ActorRoute(
            actor,
            modifier.fillMaxSize(),
            { chosen ->
                guarded(chosen) {
                    // Cleared only inside the guarded action, so if the gate is declined the actor
                    // screen stays open.
                    member.value = null
                    openTitle = chosen
                }
            },
            { member.value = null },
        )
        // The other screens leave composition while the actor screen shows, and their saveable
        // state survives only through the holders above.
        return
    }

    // Copied into a local so it can be smart-cast and captured by the callbacks below.
    val item = openTitle
    if (item != null) {
        TitleDetailRoute(
            item,
            modifier.fillMaxSize(),
            { play(item, it) },
            onOpenExternally,
            onOpenTrailer,
            { member.value = it },
            {
                // Setting the restore id before openTitle is cleared lets the lane put focus back
                // on the tile that was opened.
                restore.id = item.id
                expanded = expandedBeforeDetail
                // Reset because the restored lane may no longer be scrolled to its top.
                atTop = false
                openTitle = null
            },
        )
        return
    }

    // Only Live TV, Movies and Series report reaching the top, so only these lanes use the
    // step-up-on-back rule.
    val catalogLane = !searching && (destinationState == NavDestination.LiveTv ||
        destinationState == NavDestination.Movies || destinationState == NavDestination.Series)
    val focusManager = LocalFocusManager.current
    // Back past the catalog's own steps: a screen's own back first, then the side rail.
    val backKeys = remember(searchViewModel, focusManager) {
        MoodAppBackKeyHandler(
            handoff, searchViewModel, navItemFocus, focusManager, hasColumn = false, inDrawer = inDrawerHolder,
            pickedGenre = pickedHolder, inColumn = mutableStateOf(false), destination = destinationHolder,
        )
    }
    // The modifier is built before the Row and chained at the end of the Row's modifier.
    val shellWash = rememberShellWash()
    // The rail and the content area sit side by side, and key events are previewed here before any
    // child sees them.
    Row(
        modifier = modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                // Back steps out of the content: a picked genre first, then the top
                // of a catalog lane, then the side rail.
                if (event.type != KeyEventType.KeyDown || event.key != Key.Back || inDrawer) {
                    // Key-up events, other keys and any key while the drawer is open pass through
                    // untouched.
                    return@onPreviewKeyEvent false
                }
                when {
                    // Example: with a genre picked in search, Back clears the pick and consumes
                    // the event, and focus stays in the content.
                    picked != null -> {
                        searchViewModel.onGenrePicked(null)
                        true
                    }
                    // If focus could move up, the event is consumed. Repeated Back presses climb
                    // the lane until onReachTop sets atTop.
                    catalogLane && !atTop -> focusManager.moveFocus(FocusDirection.Up)
                    else -> backKeys(event) || handoff.focusEntry?.invoke() == true
                }
            }
            .then(shellWash),
        verticalAlignment = Alignment.Top,
    ) {
        // Its onSelect resets the open title and genre pick and starts the focus handoff loop
        // above.
        SideNav(
            destination = destinationState,
            onSelect = {
                destinationState = it
                autoFocusContent = false
                openTitle = null
                searchViewModel.onGenrePicked(null)
                handingOff = true
            },
            focusRequesters = navItemFocus,
            onUpdate = { Catalogs.updateAll() },
            busy = refreshProgress.busy,
            destinations = visibleLanes,
            onEnterContent = { handoff.focusEntry?.invoke() ?: false },
            expanded = expanded,
            onDrawerChange = { open ->
                inDrawer = open
                if (open) {
                    // Opening the drawer collapses the rail expansion, and the next Back is
                    // measured from a fresh position.
                    expanded = false
                    atTop = false
                }
            },
            channelTitle = distributorChannel?.title,
        )
        // Passed to the top bar and to the sections, but the sections receive it only while
        // sortable is true.
        val sortFocus = remember { FocusRequester() }
        // The locals give the lanes the current rail item's requester for moving left, the shared
        // restore target and the sort control.
        CompositionLocalProvider(
            LocalLeftNavFocusRequester provides navItemFocus[destinationState],
            LocalFocusRestore provides restore,
            LocalSortFocusRequester provides if (sortable) sortFocus else null,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Settings and Profile have no top bar, so they get no search or sort.
                if (destinationState != NavDestination.Settings && destinationState != NavDestination.Profile) {
                    TopBar(
                        query = searchQuery,
                        onQueryChange = {
                            searchQuery = it
                            searchViewModel.onQueryChange(it)
                        },
                        modifier = Modifier.padding(
                            start = contentHorizontalPadding,
                            top = 16.dp,
                            end = contentHorizontalPadding,
                        ),
                        showSearch = searching,
                        showSort = sortable,
                        sortOrder = sortOrder,
                        onSortOrderChange = { sortOrder = it },
                        sortFocusRequester = sortFocus,
                        messages = messages,
                    )
                } else {
                    // Keeps some top spacing where the top bar would have been.
                    Spacer(Modifier.height(26.dp))
                }
                // The destination's name is the state key, so each lane restores its own state
                // when the user returns to it.
                holder.SaveableStateProvider(destinationState.name) {
                    when (destinationState) {
                        // Nothing is drawn if the channel is missing, for the short time before
                        // the fallback effect changes the lane.
                        NavDestination.Channel -> distributorChannel?.let { ChannelSlideshow(it) }
                        // Live TV gets no sortOrder argument, so the catalog uses its own default
                        // there.
                        NavDestination.LiveTv -> CatalogRoute(
                            section = CatalogSection.LiveTv,
                            autoFocus = autoFocusContent,
                            handoff = handoff,
                            expanded = expanded,
                            onExpandedChange = {
                                expanded = it
                                atTop = false
                            },
                            onReachTop = { atTop = true },
                            onSelect = ::select,
                            onSelectHero = ::selectHero,
                        )
                        NavDestination.Movies -> CatalogRoute(
                            section = CatalogSection.Movies,
                            autoFocus = autoFocusContent,
                            sortOrder = sortOrder,
                            handoff = handoff,
                            expanded = expanded,
                            onExpandedChange = {
                                expanded = it
                                atTop = false
                            },
                            onReachTop = { atTop = true },
                            onSelect = ::select,
                            onSelectHero = ::selectHero,
                        )
                        NavDestination.Series -> CatalogRoute(
                            section = CatalogSection.Series,
                            autoFocus = autoFocusContent,
                            sortOrder = sortOrder,
                            handoff = handoff,
                            expanded = expanded,
                            onExpandedChange = {
                                expanded = it
                                atTop = false
                            },
                            onReachTop = { atTop = true },
                            onSelect = ::select,
                            onSelectHero = ::selectHero,
                        )
                        // Search results get no handoff or autoFocus, so the handoff loop finds no
                        // focusEntry from this lane unless one is set elsewhere.
                        NavDestination.Search -> SearchResults(
                            state = uiState,
                            query = searchQuery,
                            onSelect = ::select,
                            onGenrePicked = searchViewModel::onGenrePicked,
                            sortOrder = sortOrder,
                        )
                        NavDestination.Profile -> ProfileRoute()
                        NavDestination.Settings -> SettingsRoute(
                            autoFocus = autoFocusContent,
                            handoff = handoff,
                        )
                        // Downloads play directly through onPlay without start(), so they are not
                        // staged as watched and the queue is not checked.
                        NavDestination.Downloads -> DownloadsRoute(
                            autoFocus = autoFocusContent,
                            handoff = handoff,
                            onPlay = { entry, request ->
                                guardedDownload(entry.id, entry.group) { onPlay(request) }
                            },
                        )
                        // My List tiles go through the same select path as the catalog lanes.
                        NavDestination.MyList -> MyListRoute(
                            autoFocus = autoFocusContent,
                            handoff = handoff,
                            onSelect = ::select,
                        )
                        else -> ComingSoon(stringResource(destinationState.label))
                    }
                }
            }
        }
    }
}

/**
 * Renders MoodApp at its default start, Live TV, at a 960x540 TV-sized frame.
 */
@Preview(showBackground = true, widthDp = 960, heightDp = 540)
@Composable
private fun MoodAppLiveTvPreview() {
    MoodTvTheme { MoodApp() }
}

/**
 * The same frame opened on Movies, so the sort control shows in the top bar.
 */
@Preview(showBackground = true, widthDp = 960, heightDp = 540)
@Composable
private fun MoodAppMoviesPreview() {
    MoodTvTheme { MoodApp(startDestination = NavDestination.Movies) }
}

/**
 * The same frame opened on Series.
 */
@Preview(showBackground = true, widthDp = 960, heightDp = 540)
@Composable
private fun MoodAppSeriesPreview() {
    MoodTvTheme { MoodApp(startDestination = NavDestination.Series) }
}

/**
 * MoodApp's select for callers holding its state: a live item plays at once, anything else opens
 * its title; a locked title waits behind the parental gate.
 */
@JvmName("selectFor")
private fun `MoodApp$select`(
    onPlay: (PlaybackRequest) -> Unit,
    immersive: MutableState<Boolean>,
    immersiveBeforeTitle: MutableState<Boolean>,
    autoFocusContent: MutableState<Boolean>,
    openTitle: MutableState<MediaItem?>,
    item: MediaItem,
) {
    // Built as a lambda so that the same action can either run at once or be handed to the gate.
    val open: () -> Unit = {
        if (item.kind == MediaKind.Live) {
            // A live item with no playback request does nothing, and no title opens for it.
            item.playbackRequest()?.let { request ->
                SettingsStore.rememberChannel(request)
                onPlay(request)
            }
        } else {
            // Saved so that a closed title can restore the earlier immersive state.
            immersiveBeforeTitle.value = immersive.value
            autoFocusContent.value = false
            openTitle.value = item
        }
    }
    // The parental check decides between running now and waiting for the gate, as guarded does
    // inside MoodApp.
    if (ParentalControls.allows(item)) open() else ParentalGate.ask(open)
}

/**
 * Converts the hero item to a MediaItem and then takes the same path as a tile.
 */
@JvmName("selectHeroFor")
private fun `MoodApp$selectHero`(
    onPlay: (PlaybackRequest) -> Unit,
    immersive: MutableState<Boolean>,
    immersiveBeforeTitle: MutableState<Boolean>,
    autoFocusContent: MutableState<Boolean>,
    openTitle: MutableState<MediaItem?>,
    item: HeroItem,
) = `MoodApp$select`(onPlay, immersive, immersiveBeforeTitle, autoFocusContent, openTitle, item.asMediaItem())

/**
 * A function object holding the five state values needed to route a hero selection. Each call
 * forwards to the selectHero helper.
 */
private class MoodAppSelectHero7(
    private val onPlay: (PlaybackRequest) -> Unit,
    private val immersive: MutableState<Boolean>,
    private val immersiveBeforeTitle: MutableState<Boolean>,
    private val autoFocusContent: MutableState<Boolean>,
    private val openTitle: MutableState<MediaItem?>,
) : (HeroItem) -> Unit {
    // The stored holders are read only when the call runs, so it acts on the current state values.
    override fun invoke(item: HeroItem) {
        /** Forwards a hero item selection to MoodApp's selectHero. */
        `MoodApp$selectHero`(onPlay, immersive, immersiveBeforeTitle, autoFocusContent, openTitle, item)
    }
}

/**
 * Built the same way as MoodAppSelectHero7, and forwards to the same helper.
 */
private class MoodAppSelectHero11(
    private val onPlay: (PlaybackRequest) -> Unit,
    private val immersive: MutableState<Boolean>,
    private val immersiveBeforeTitle: MutableState<Boolean>,
    private val autoFocusContent: MutableState<Boolean>,
    private val openTitle: MutableState<MediaItem?>,
) : (HeroItem) -> Unit {
    /**
     * Forwards with no work of its own.
     */
    override fun invoke(item: HeroItem) {
        /** Forwards a hero item selection to MoodApp's selectHero. */
        `MoodApp$selectHero`(onPlay, immersive, immersiveBeforeTitle, autoFocusContent, openTitle, item)
    }
}

/**
 * A third hero forwarder with the same fields and behaviour.
 */
private class MoodAppSelectHero15(
    private val onPlay: (PlaybackRequest) -> Unit,
    private val immersive: MutableState<Boolean>,
    private val immersiveBeforeTitle: MutableState<Boolean>,
    private val autoFocusContent: MutableState<Boolean>,
    private val openTitle: MutableState<MediaItem?>,
) : (HeroItem) -> Unit {
    /**
     * Forwards with no work of its own.
     */
    override fun invoke(item: HeroItem) {
        /** Forwards a hero item selection to MoodApp's selectHero. */
        `MoodApp$selectHero`(onPlay, immersive, immersiveBeforeTitle, autoFocusContent, openTitle, item)
    }
}

/**
 * A function object for tile selections, holding the same five state values. Each call goes to the
 * select helper.
 */
private class MoodAppSelectMedia2(
    private val onPlay: (PlaybackRequest) -> Unit,
    private val immersive: MutableState<Boolean>,
    private val immersiveBeforeTitle: MutableState<Boolean>,
    private val autoFocusContent: MutableState<Boolean>,
    private val openTitle: MutableState<MediaItem?>,
) : (MediaItem) -> Unit {
    /**
     * The item itself is not checked here; the parental check happens inside the helper.
     */
    override fun invoke(item: MediaItem) {
        /** Forwards a content tile selection to MoodApp's select. */
        `MoodApp$select`(onPlay, immersive, immersiveBeforeTitle, autoFocusContent, openTitle, item)
    }
}

/**
 * Built the same way as MoodAppSelectMedia2.
 */
private class MoodAppSelectMedia6(
    private val onPlay: (PlaybackRequest) -> Unit,
    private val immersive: MutableState<Boolean>,
    private val immersiveBeforeTitle: MutableState<Boolean>,
    private val autoFocusContent: MutableState<Boolean>,
    private val openTitle: MutableState<MediaItem?>,
) : (MediaItem) -> Unit {
    /**
     * Forwards with no work of its own.
     */
    override fun invoke(item: MediaItem) {
        /** Forwards a content tile selection to MoodApp's select. */
        `MoodApp$select`(onPlay, immersive, immersiveBeforeTitle, autoFocusContent, openTitle, item)
    }
}

/**
 * Another tile forwarder with the same fields.
 */
private class MoodAppSelectMedia10(
    private val onPlay: (PlaybackRequest) -> Unit,
    private val immersive: MutableState<Boolean>,
    private val immersiveBeforeTitle: MutableState<Boolean>,
    private val autoFocusContent: MutableState<Boolean>,
    private val openTitle: MutableState<MediaItem?>,
) : (MediaItem) -> Unit {
    /**
     * Forwards with no work of its own.
     */
    override fun invoke(item: MediaItem) {
        /** Forwards a content tile selection to MoodApp's select. */
        `MoodApp$select`(onPlay, immersive, immersiveBeforeTitle, autoFocusContent, openTitle, item)
    }
}

/**
 * Another tile forwarder with the same fields.
 */
private class MoodAppSelectMedia14(
    private val onPlay: (PlaybackRequest) -> Unit,
    private val immersive: MutableState<Boolean>,
    private val immersiveBeforeTitle: MutableState<Boolean>,
    private val autoFocusContent: MutableState<Boolean>,
    private val openTitle: MutableState<MediaItem?>,
) : (MediaItem) -> Unit {
    /**
     * Forwards with no work of its own.
     */
    override fun invoke(item: MediaItem) {
        /** Forwards a content tile selection to MoodApp's select. */
        `MoodApp$select`(onPlay, immersive, immersiveBeforeTitle, autoFocusContent, openTitle, item)
    }
}

/**
 * The last tile forwarder, with the same fields and behaviour.
 */
private class MoodAppSelectMedia17(
    private val onPlay: (PlaybackRequest) -> Unit,
    private val immersive: MutableState<Boolean>,
    private val immersiveBeforeTitle: MutableState<Boolean>,
    private val autoFocusContent: MutableState<Boolean>,
    private val openTitle: MutableState<MediaItem?>,
) : (MediaItem) -> Unit {
    /**
     * Forwards with no work of its own.
     */
    override fun invoke(item: MediaItem) {
        /** Forwards a content tile selection to MoodApp's select. */
        `MoodApp$select`(onPlay, immersive, immersiveBeforeTitle, autoFocusContent, openTitle, item)
    }
}

/**
 * Passes a genre pick, or null to clear it, to the search view model.
 */
private class MoodAppGenrePicked(
    private val viewModel: SearchViewModel,
) : (Genre?) -> Unit {
    /**
     * A null genre clears the pick, which is the same call the Back handling makes.
     */
    override fun invoke(genre: Genre?) {
        viewModel.onGenrePicked(genre)
    }
}

/**
 * Paints the shell wash with the given ink at the size currently held in [sizeState].
 */
internal class ShellWashPaint(
    private val ink: Long,
    private val density: Density,
    private val sizeState: MutableState<IntSize>,
) {
    /**
     * Reads the size when invoked, not when the object is built, so it paints whatever size is
     * current then. It does not switch dispatchers itself, so it runs in the caller's context.
     */
    suspend operator fun CoroutineScope.invoke(): ImageBitmap =
        paintShellWash(sizeState.value, Color(ink), density)
}

/**
 * Shared composable lambdas that render [MoodApp] with its defaults and
 * opened on the Movies and Series destinations.
 */
object ComposableSingletons {
    /**
     * Built once as a shared lambda, so it is the same instance every time it is read.
     */
    internal val moodApp: @Composable () -> Unit = {
        MoodApp()
    }

    /**
     * Each lambda shows MoodApp in its own starting lane with all callbacks left at their no-op
     * defaults.
     */
    internal val moodAppMovies: @Composable () -> Unit = {
        MoodApp(startDestination = NavDestination.Movies)
    }

    /**
     * Same as the Movies lambda, except MoodApp starts on Series.
     */
    internal val moodAppSeries: @Composable () -> Unit = {
        MoodApp(startDestination = NavDestination.Series)
    }
}
