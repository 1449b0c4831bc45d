package com.example.myapplication1.ui.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.ui.components.coversTouches
import com.example.myapplication1.ui.components.keepsFocus
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.theme.MoodColors

// --- The settings kit: the lists, rows, notes and dialogs every settings page is built from ---

/** How far a row nested under a section (a playlist under "Playlists") is set in. */
val IndentWidth: Dp = 18.dp

/** The current page's memory of its last focused row; null where rows must not track focus. */
val LocalRowFocus = compositionLocalOf<RowFocus?> { null }

/**
 * Whether the settings pages may take focus: false while the side nav holds it and the user has
 * not entered the settings yet, so showing the screen never pulls focus out of the nav.
 */
internal val LocalSettingsFocus = compositionLocalOf { true }

/** Hands focus to [requester] once the page is laid out, again whenever [key] changes. */
@Composable
fun TakeFocus(requester: FocusRequester, key: Any?) {
    if (!LocalSettingsFocus.current) return
    LaunchedEffect(requester, key) {
        // A few frames, so a row of a lazy list that is still being composed gets its turn.
        repeat(4) {
            withFrameNanos {}
            if (runCatching { requester.requestFocus() }.getOrDefault(false)) return@LaunchedEffect
        }
    }
}

/**
 * Records this row as the page's last focused one, so focus comes back to it after a dialog; a
 * row that leaves the page (scrolled away, or its dialog closed) is forgotten again.
 */
fun Modifier.rowFocusMemory(): Modifier = composed {
    val rows = LocalRowFocus.current
    val requester = remember { FocusRequester() }
    DisposableEffect(rows) { onDispose { if (rows?.last == requester) rows.last = null } }
    focusRequester(requester).onFocusChanged { if (it.isFocused) rows?.last = requester }
}

/** Lets [entry] put focus on the first row of the list it marks. */
fun Modifier.settingsFocusEntry(entry: FocusRequester): Modifier = focusRequester(entry).focusGroup()

/** The scrolling column every settings page lays its rows in. */
@Composable
fun SettingsList(modifier: Modifier = Modifier, content: LazyListScope.() -> Unit) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = contentHorizontalPadding, end = contentHorizontalPadding, top = 18.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A page's title, from a string resource. */
@Composable
fun PageHeader(@StringRes title: Int) {
    Text(
        stringResource(title),
        style = MaterialTheme.typography.headlineSmall,
        color = MoodColors.textPrimary,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 6.dp),
    )
}

/** The title over a group of rows. */
@Composable
fun SectionHeader(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        color = MoodColors.gold,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
    )
}

/** A line of explanation between rows. */
@Composable
fun Note(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodyMedium,
        color = MoodColors.textSecondary,
        modifier = Modifier.fillMaxWidth(0.72f),
    )
}

/** A note standing alone in the middle of an otherwise empty page. */
@Composable
fun CenteredNote(@StringRes text: Int) {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text(stringResource(text), style = MaterialTheme.typography.bodyLarge, color = MoodColors.textSecondary, textAlign = TextAlign.Center)
    }
}

/** Shown while a page's rows are being read. */
@Composable
fun LoadingRow() {
    Note(stringResource(R.string.checking))
}

/** An on/off mark: a filled circle with a tick when [checked], an empty ring when not. */
@Composable
fun CheckCircle(checked: Boolean, size: Dp = 22.dp) {
    Box(
        Modifier
            .size(size)
            .background(if (checked) MoodColors.gold else MoodColors.surface, CircleShape)
            .border(1.5.dp, if (checked) MoodColors.gold else MoodColors.textTertiary, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Icon(Icons.Filled.Check, contentDescription = null, tint = MoodColors.onAccent, modifier = Modifier.size(size * 0.7f))
    }
}

/**
 * One settings row: [title] with an optional [subtitle] under it, the current [value] on the
 * right, and a [CheckCircle] when the row is a switch ([checked] not null). A [readOnly] row
 * takes focus but ignores clicks; a lifted row ([lifted]) is the one being moved; [onCancel]
 * answers Back while the row is focused.
 */
@Composable
fun SettingRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    value: String? = null,
    subtitle: String? = null,
    checked: Boolean? = null,
    enabled: Boolean = true,
    highlighted: Boolean = false,
    lifted: Boolean = false,
    readOnly: Boolean = false,
    onCancel: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val edge = if (lifted || highlighted) MoodColors.gold else MoodColors.focus
    Surface(
        onClick = { if (!readOnly) onClick() },
        enabled = enabled,
        modifier = modifier
            .rowFocusMemory()
            .then(
                if (onCancel == null) Modifier else Modifier.onPreviewKeyEvent { event ->
                    val back = event.type == KeyEventType.KeyDown && (event.key == Key.Back || event.key == Key.Escape)
                    if (back) onCancel()
                    back
                },
            )
            .fillMaxWidth(0.72f)
            .heightIn(min = 56.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.01f),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (lifted) MoodColors.surfaceElevated else MoodColors.surface,
            contentColor = MoodColors.textPrimary,
            focusedContainerColor = MoodColors.surfaceElevated,
            focusedContentColor = MoodColors.textPrimary,
        ),
        border = ClickableSurfaceDefaults.border(
            border = if (lifted) Border(BorderStroke(1.5.dp, edge), shape = RoundedCornerShape(12.dp)) else Border(BorderStroke(0.dp, MoodColors.surface)),
            focusedBorder = Border(BorderStroke(1.5.dp, edge), shape = RoundedCornerShape(12.dp)),
        ),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (!enabled) MoodColors.textTertiary else if (highlighted) MoodColors.gold else MoodColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                subtitle?.let {
                    Text(it, style = MaterialTheme.typography.labelLarge, color = MoodColors.textTertiary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            value?.let {
                Spacer(Modifier.width(12.dp))
                Text(
                    it,
                    style = MaterialTheme.typography.labelLarge,
                    color = MoodColors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 320.dp),
                )
            }
            checked?.let {
                Spacer(Modifier.width(12.dp))
                CheckCircle(it)
            }
            trailing?.let {
                Spacer(Modifier.width(12.dp))
                it()
            }
        }
    }
}

/** The parental pages' shape of [SettingRow]: [note] under the label, [value] as the switch. */
@Composable
fun SettingRow(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, note: String? = null, value: Boolean? = null) =
    SettingRow(title = label, onClick = onClick, modifier = modifier, subtitle = note, checked = value)

/** A centred panel over a scrim that keeps touches and focus from the page behind it. */
@Composable
private fun SettingsDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(MoodColors.scrim)
            .coversTouches()
            .keepsFocus()
            .onPreviewKeyEvent { event ->
                val back = event.type == KeyEventType.KeyDown && (event.key == Key.Back || event.key == Key.Escape)
                if (back) onDismiss()
                back
            },
        contentAlignment = Alignment.Center,
    ) {
        // The dialog's own rows must not become the page's last focused row.
        CompositionLocalProvider(LocalRowFocus provides null) {
        Column(
            Modifier
                .fillMaxWidth(0.5f)
                .background(MoodColors.surface, RoundedCornerShape(14.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = MoodColors.textPrimary, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            content()
        }
        }
    }
}

/**
 * Edits one line of text: [onChange] gets the typed text on Done or OK, [onDismiss] closes the
 * editor unchanged. [numeric] keeps digits only.
 */
@Composable
fun FieldEditor(label: String, value: String, onChange: (String) -> Unit, onDismiss: () -> Unit, numeric: Boolean = false) {
    var text by remember { mutableStateOf(value) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    SettingsDialog(label, onDismiss) {
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .background(MoodColors.surfaceElevated, RoundedCornerShape(10.dp))
                .border(1.5.dp, MoodColors.focus, RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            BasicTextField(
                value = text,
                onValueChange = { text = if (numeric) it.filter(Char::isDigit) else it },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MoodColors.textPrimary),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onChange(text) }),
                cursorBrush = SolidColor(MoodColors.gold),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            DialogButton(stringResource(R.string.action_ok), onClick = { onChange(text) })
            DialogButton(stringResource(R.string.action_cancel), isPrimary = false, onClick = onDismiss)
        }
    }
}

/** Picks one of [options]; the one at [selected] is ticked and focused first. */
@Composable
fun OptionPicker(title: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    SettingsDialog(title, onDismiss) {
        options.forEachIndexed { index, option ->
            SettingRow(
                title = option,
                onClick = { onSelect(index) },
                modifier = if (index == selected.coerceAtLeast(0)) Modifier.focusRequester(focus) else Modifier,
                checked = index == selected,
            )
        }
    }
}

/**
 * One group of a playlist section: a click shows or hides it, a long press picks it up to move
 * it; while a group is being moved ([movingMode]), a click puts it where this row stands.
 */
@Composable
fun GroupRow(
    category: CatalogCategory,
    isFirst: Boolean,
    isLast: Boolean,
    isHidden: Boolean,
    isOrphanPool: Boolean,
    movingMode: Boolean,
    isMoving: Boolean,
    toggleFocusRequester: FocusRequester?,
    onToggleHide: () -> Unit,
    onMove: () -> Unit,
) {
    Surface(
        onClick = if (movingMode) onMove else onToggleHide,
        onLongClick = onMove,
        modifier = Modifier
            .rowFocusMemory()
            .then(if (toggleFocusRequester != null) Modifier.focusRequester(toggleFocusRequester) else Modifier)
            .fillMaxWidth(0.72f)
            .heightIn(min = 56.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.01f),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (isMoving) MoodColors.surfaceElevated else MoodColors.surface,
            contentColor = MoodColors.textPrimary,
            focusedContainerColor = MoodColors.surfaceElevated,
            focusedContentColor = MoodColors.textPrimary,
        ),
        border = ClickableSurfaceDefaults.border(
            border = if (isMoving) Border(BorderStroke(1.5.dp, MoodColors.gold), shape = RoundedCornerShape(12.dp)) else Border(BorderStroke(0.dp, MoodColors.surface)),
            focusedBorder = Border(BorderStroke(1.5.dp, if (isMoving) MoodColors.gold else MoodColors.focus), shape = RoundedCornerShape(12.dp)),
        ),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The tick says the group is shown.
            CheckCircle(!isHidden)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    category.title,
                    style = MaterialTheme.typography.titleMedium,
                    // The pool of titles the panel filed under no listed group is set apart.
                    color = if (isHidden || isOrphanPool) MoodColors.textTertiary else MoodColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    category.items.size.toString(),
                    style = MaterialTheme.typography.labelLarge,
                    color = MoodColors.textTertiary,
                )
            }
            DragHandle(isMoving)
        }
    }
}

/** Whether the group [categoryId] (namespaced or bare) of [playlistId] is hidden. */
fun isHidden(playlistId: String, section: CatalogSection, categoryId: String): Boolean =
    categoryId.substringAfterLast('@') in PlaylistStore.byId(playlistId)?.hiddenGroups.orEmpty()

/** Hides the group [categoryId] of [playlistId], or shows it again; the catalogs read anew. */
fun toggleHidden(playlistId: String, section: CatalogSection, categoryId: String) {
    val playlist = PlaylistStore.byId(playlistId) ?: return
    // The playlist keeps bare ids, as the catalog compares them before namespacing.
    val bare = categoryId.substringAfterLast('@')
    val hidden = if (bare in playlist.hiddenGroups) playlist.hiddenGroups - bare else playlist.hiddenGroups + bare
    PlaylistStore.update(playlist.copy(hiddenGroups = hidden))
    Catalogs.regroup()
}

/**
 * Saves [ids] as the order of one section's groups. The order is kept for all sections in one
 * list, so this section's ids are taken out and appended in their new order.
 */
fun reorder(playlistId: String, section: CatalogSection, ids: List<String>) {
    val playlist = PlaylistStore.byId(playlistId) ?: return
    val bare = ids.map { it.substringAfterLast('@') }
    PlaylistStore.update(playlist.copy(groupOrder = playlist.groupOrder.filterNot { it in bare } + bare))
    Catalogs.regroup()
}
