/*
 * Builds the parental-control screens in Compose: a shared PIN prompt, a settings page that runs
 * the PIN flows, a page that puts catalog categories behind the PIN, and two gates that block one
 * title or the whole app. Every flow sends typed text through PinPrompt, whose onSubmit hands it
 * to a ParentalControls call and turns the result into an error line, often via promptErrorFor.
 * ParentalPage keeps one remembered flag or value per prompt, draws a prompt for each one that is
 * set, and clears them together through closeChild. The two gates watch ParentalGate.pending and
 * AppLock.locked and draw nothing while those do not ask for a PIN.
 */
package com.example.myapplication1.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.myapplication1.R
import com.example.myapplication1.data.AppLock
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.MergedCatalogService
import com.example.myapplication1.data.ParentalControls
import com.example.myapplication1.data.ParentalGate
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.Verdict
import com.example.myapplication1.ui.components.coversTouches
import com.example.myapplication1.ui.components.keepsFocus
import com.example.myapplication1.ui.theme.MoodColors
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * The PIN prompt — one question over everything, used by the enter /
 * confirm / change / turn-off / recover flows alike.
 *
 * A focusable text field over a scrim; [coversTouches] keeps touches from
 * reaching the page behind it and [keepsFocus] keeps focus inside the prompt.
 */
@Composable
fun PinPrompt(
    title: String,
    body: String = "",
    error: String? = null,
    confirmLabel: String = stringResource(R.string.parental_action_enter),
    cancelLabel: String = stringResource(R.string.action_cancel),
    /** True for the digits-only numeric PIN; false for the recovery code. */
    digitsOnly: Boolean = true,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // The typed text lives in this composition only, so each prompt call site keeps its own copy;
    // it is not cleared after a failed submit, so the user sees the error next to what they typed.
    var pin by remember { mutableStateOf("") }
    // Attached to the text field below; the open-time focus request is keyed on title, so it runs
    // again whenever the title changes, and runCatching drops the exception requestFocus throws if
    // the requester is not attached yet.
    val fieldFocus = remember { FocusRequester() }
    val interaction = remember { MutableInteractionSource() }
    // The text field reports its focus through this shared interaction source; the flag only
    // switches the field border between the focus and tertiary colours.
    val focused = interaction.collectIsFocusedAsState().value

    // Focus the field when the prompt opens.
    LaunchedEffect(title) { runCatching { fieldFocus.requestFocus() } }

    // Rows behind the prompt must not track focus while it is open.
    CompositionLocalProvider(LocalRowFocus provides null) {
        // Fills all the space it is given with the scrim and centres the card on it.
        Box(
            Modifier
                .fillMaxSize()
                .background(MoodColors.scrim)
                .coversTouches()
                .keepsFocus(),
            contentAlignment = Alignment.Center,
        ) {
            // The card takes half of the scrim's width and stacks its content from the top.
            Column(
                Modifier
                    .fillMaxWidth(0.5f)
                    .background(MoodColors.surface, RoundedCornerShape(12.dp))
                    .padding(22.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(title, color = MoodColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
                // A blank body is skipped together with its spacer, so the card shrinks instead of
                // leaving a gap.
                if (body.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(body, color = MoodColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
                // Null and blank errors are both skipped; a shown error is bold in the
                // notification colour.
                if (!error.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(error, color = MoodColors.notification, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                }

                Spacer(Modifier.height(14.dp))

                // The field container has a fixed height; its border is what shows focus, since
                // the text field itself draws no decoration.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .background(MoodColors.surfaceElevated, RoundedCornerShape(10.dp))
                        .border(
                            1.5.dp,
                            if (focused) MoodColors.focus else MoodColors.textTertiary,
                            RoundedCornerShape(10.dp),
                        )
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The wide letter spacing spreads out the digits, or the masking dots when the
                    // PIN is hidden.
                    val textStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = MoodColors.textPrimary,
                        fontSize = 18.sp,
                        letterSpacing = 4.sp,
                    )
                    // With digitsOnly, every edit is filtered, so pasting "12-34" leaves "1234";
                    // the same flag picks the number-password keyboard and dot masking, while the
                    // recovery code is shown and kept exactly as typed.
                    BasicTextField(
                        value = pin,
                        // Digits only for the PIN; the recovery code is taken as typed.
                        onValueChange = { value ->
                            pin = if (digitsOnly) value.filter { it.isDigit() } else value
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(fieldFocus),
                        textStyle = textStyle,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (digitsOnly) KeyboardType.NumberPassword else KeyboardType.Text,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { onSubmit(pin) }),
                        visualTransformation = if (digitsOnly) PasswordVisualTransformation() else VisualTransformation.None,
                        interactionSource = interaction,
                        cursorBrush = SolidColor(MoodColors.gold),
                    )
                }

                Spacer(Modifier.height(16.dp))

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The confirm button and the keyboard's Done action both pass the current text
                    // to onSubmit, so all checking happens in the caller.
                    DialogButton(confirmLabel, onClick = { onSubmit(pin) })
                    DialogButton(cancelLabel, false, onClick = { onCancel() })
                }
            }
        }
    }
}

/**
 * Parental controls: the PIN, the category locks, the app lock, the recovery code.
 */
@Composable
internal fun ParentalPage(entry: FocusRequester, gate: DialogGate, onOpenCategories: () -> Unit) {
    // Collected with the lifecycle; a change such as hasPin turning true rebuilds the list below
    // with the other set of rows.
    val parental by ParentalControls.state.collectAsStateWithLifecycle()

    // One remembered value per prompt: setPin opens first entry, confirmFirst holds that entry
    // while it is retyped, changeCurrent and then changeNew run the change flow with changeNew
    // holding the verified current PIN, and shownCode holds a recovery code on screen.
    var setPin by remember { mutableStateOf(false) }
    var confirmFirst by remember { mutableStateOf<String?>(null) }
    var changeCurrent by remember { mutableStateOf(false) }
    var changeNew by remember { mutableStateOf<String?>(null) }
    var turnOff by remember { mutableStateOf(false) }
    var clearAppLock by remember { mutableStateOf(false) }
    var recover by remember { mutableStateOf(false) }
    var renewRecovery by remember { mutableStateOf(false) }
    var shownCode by remember { mutableStateOf<String?>(null) }
    // Shared by every prompt; each row clears it before opening a prompt, and closeChild clears it
    // again.
    var promptError by remember { mutableStateOf<String?>(null) }
    // The last success line, shown as a note at the end of the list; closeChild leaves it, so it
    // stays until a later flow sets another.
    var message by remember { mutableStateOf<String?>(null) }

    // Any open child takes the dialog gate: BACK closes IT rather than leaving
    // the page.
    val inChild = setPin || confirmFirst != null || changeCurrent || changeNew != null ||
        turnOff || clearAppLock || recover || renewRecovery || shownCode != null
    // Clears every prompt flag and the error but not shownCode or message, so a flow can close its
    // prompt and then show a code or a note straight after.
    fun closeChild() {
        setPin = false; confirmFirst = null; changeCurrent = false; changeNew = null
        turnOff = false; clearAppLock = false; recover = false; renewRecovery = false
        promptError = null
    }

    // Prompt messages are resolved up front: `stringResource` is composable and
    // the prompt callbacks below are not.
    val mismatch = stringResource(R.string.parental_pin_mismatch)
    val malformed = stringResource(R.string.parental_pin_malformed)
    val changed = stringResource(R.string.parental_pin_changed)
    val turnedOff = stringResource(R.string.parental_turned_off)
    val appLockOff = stringResource(R.string.parental_app_lock_is_off)
    val wasReset = stringResource(R.string.parental_was_reset)

    // While no prompt is open, focus returns to the last focused row, or the entry row.
    val rowFocus = LocalRowFocus.current
    // rowFocus is null when no provider supplies one, and then the entry row takes focus; entry
    // sits on the set-PIN row without a PIN and on the enabled row with one.
    if (!inChild) TakeFocus((rowFocus?.last) ?: entry, "parental")

    // The system/ESC back arrives here while any prompt is open; the shown
    // recovery code is only closed by its own button.
    DisposableEffect(inChild) {
        // shownCode is read when BACK arrives, but inChild is the value from when the effect ran,
        // which is why the effect is keyed on it. Example: BACK while confirming a PIN closes that
        // prompt and returns true; BACK while a code is shown returns true but leaves it up; with
        // nothing open it returns false.
        gate.onDismiss = { if (shownCode != null) true else if (inChild) { closeChild(); true } else false }
        // Clearing the handler on dispose stops the gate from calling into this page after it
        // leaves.
        onDispose { gate.onDismiss = null }
    }

    SettingsList {
        item(key = "header") { PageHeader(R.string.parental_title) }
        item(key = "explain") {
            Note(stringResource(R.string.parental_explain))
        }

        // Without a PIN only the set-PIN and recovery rows appear; the managing rows need hasPin.
        if (!parental.hasPin) {
            item(key = "set") {
                SettingRow(
                    label = stringResource(R.string.parental_set_pin),
                    note = stringResource(R.string.parental_set_pin_note),
                    onClick = { promptError = null; setPin = true },
                    modifier = Modifier.focusRequester(entry),
                )
            }
        } else {
            // Turning the controls on needs no PIN, but turning them off opens the PIN prompt.
            item(key = "enabled") {
                SettingRow(
                    label = stringResource(R.string.parental_enabled),
                    note = stringResource(R.string.parental_enabled_note),
                    value = parental.enabled,
                    modifier = Modifier.focusRequester(entry),
                    onClick = {
                        promptError = null
                        if (parental.enabled) turnOff = true else ParentalControls.enableUnlocked()
                    },
                )
            }
            item(key = "categories") {
                // Counts locked category names; zero shows the no-categories note instead of a
                // count.
                val count = parental.lockedCategories.size
                SettingRow(
                    label = stringResource(R.string.parental_categories),
                    note = if (count == 0) stringResource(R.string.parental_no_categories)
                    else stringResource(R.string.parental_categories_count, count),
                    onClick = onOpenCategories,
                )
            }
            // As with the enabled row, switching the app lock on is direct and switching it off
            // asks for the PIN.
            item(key = "app-lock") {
                SettingRow(
                    label = stringResource(R.string.parental_app_lock),
                    note = stringResource(R.string.parental_app_lock_note),
                    value = parental.appLock,
                    onClick = {
                        promptError = null
                        if (parental.appLock) clearAppLock = true
                        else ParentalControls.setAppLock(true)
                    },
                )
            }
            item(key = "change") {
                SettingRow(
                    label = stringResource(R.string.parental_change_pin),
                    onClick = { promptError = null; changeCurrent = true },
                )
            }
            item(key = "renew-recovery") {
                SettingRow(
                    label = stringResource(R.string.parental_new_recovery),
                    note = stringResource(R.string.parental_new_recovery_note),
                    onClick = { promptError = null; renewRecovery = true },
                )
            }
        }
        // Placed outside the hasPin branch, so the recovery row shows whether or not a PIN exists.
        item(key = "recover") {
            SettingRow(
                label = stringResource(R.string.parental_recovery),
                note = stringResource(R.string.parental_recovery_note),
                onClick = { promptError = null; recover = true },
            )
        }

        // Copied to a val because a delegated var cannot be smart-cast to non-null, and so the
        // item captures a fixed string.
        val note = message
        if (note != null) item(key = "note") { Note(note) }
    }

    // ── prompts ──────────────────────────────────────────────────────────────
    if (setPin) {
        // Only the PIN's form is checked here; a well-formed entry moves into confirmFirst, which
        // closes this prompt and opens the confirm prompt.
        val prompt = stringResource(R.string.parental_set_pin)
        val rules = stringResource(R.string.parental_pin_rules)
        PinPrompt(prompt, body = rules, error = promptError, onSubmit = { pin ->
            when {
                !ParentalControls.isWellFormed(pin) -> promptError = malformed
                else -> { setPin = false; promptError = null; confirmFirst = pin }
            }
        }, onCancel = ::closeChild)
    }
    // The retyped PIN must equal the first entry exactly; on a mismatch this prompt stays open
    // with the error and the first entry is kept, so only the retype is asked for again.
    confirmFirst?.let { first ->
        val prompt = stringResource(R.string.parental_confirm_pin)
        PinPrompt(prompt, error = promptError, onSubmit = { pin ->
            if (pin != first) {
                promptError = mismatch
            } else {
                // setPin stores the PIN and returns a recovery code; closeChild runs first so the
                // code dialog replaces the prompt instead of sitting beside it.
                val code = ParentalControls.setPin(pin)
                closeChild()
                shownCode = code // shown once, on the way out of setup
            }
        }, onCancel = ::closeChild)
    }
    if (changeCurrent) {
        // The current PIN is checked before any new one is asked for; a failed check shows the
        // remaining attempts or the lockout time from promptErrorFor.
        val prompt = stringResource(R.string.parental_current_pin)
        PinPrompt(prompt, error = promptError, onSubmit = { pin ->
            val verdict = ParentalControls.verify(pin)
            if (verdict == Verdict.Ok) {
                // The verified PIN is carried into changeNew so changePin can check it again with
                // the new one.
                changeCurrent = false; promptError = null; changeNew = pin
            } else promptError = promptErrorFor(verdict, malformed)
        }, onCancel = ::closeChild)
    }
    changeNew?.let { current ->
        val prompt = stringResource(R.string.parental_new_pin)
        val rules = stringResource(R.string.parental_pin_rules)
        // Any result other than Ok shows the malformed text here, not the wrong-PIN or lockout
        // message.
        PinPrompt(prompt, body = rules, error = promptError, onSubmit = { next ->
            val verdict = ParentalControls.changePin(current, next)
            if (verdict == Verdict.Ok) { closeChild(); message = changed }
            else promptError = malformed
        }, onCancel = ::closeChild)
    }
    // Disabling needs the PIN; Ok closes the prompt and leaves a note, any other result shows its
    // error.
    if (turnOff) {
        val prompt = stringResource(R.string.parental_turn_off)
        val body = stringResource(R.string.parental_turn_off_note)
        PinPrompt(prompt, body = body, error = promptError, onSubmit = { pin ->
            val verdict = ParentalControls.disable(pin)
            if (verdict == Verdict.Ok) { closeChild(); message = turnedOff }
            else promptError = promptErrorFor(verdict, malformed)
        }, onCancel = ::closeChild)
    }
    if (clearAppLock) {
        val prompt = stringResource(R.string.parental_app_lock_off)
        // The current-PIN title is reused as the body line, telling the user which PIN to type.
        val body = stringResource(R.string.parental_current_pin)
        PinPrompt(prompt, body = body, error = promptError, onSubmit = { pin ->
            val verdict = ParentalControls.clearAppLock(pin)
            if (verdict == Verdict.Ok) { closeChild(); message = appLockOff }
            else promptError = promptErrorFor(verdict, malformed)
        }, onCancel = ::closeChild)
    }
    // A fresh recovery code asks for the current PIN first.
    if (renewRecovery) {
        val prompt = stringResource(R.string.parental_new_recovery)
        val body = stringResource(R.string.parental_current_pin)
        // regenerateRecovery returns a code or null, so this prompt cannot see a verdict directly
        // and rebuilds one from the state below.
        PinPrompt(prompt, body = body, error = promptError, onSubmit = { pin ->
            val code = ParentalControls.regenerateRecovery(pin)
            if (code == null) {
                val state = ParentalControls.state.value
                // A lockout wins; otherwise remaining is MAX_ATTEMPTS minus failedAttempts, so
                // with two failures recorded the message shows MAX_ATTEMPTS minus two.
                val verdict = if (state.isLockedOut()) Verdict.LockedOut(state.lockedOutUntilMs)
                else Verdict.Wrong(ParentalControls.MAX_ATTEMPTS - state.failedAttempts)
                promptError = promptErrorFor(verdict, malformed)
            } else { closeChild(); shownCode = code }
        }, onCancel = ::closeChild)
    }
    // Digits only for the PIN; the recovery CODE may carry letters.
    if (recover) {
        val prompt = stringResource(R.string.parental_recovery)
        val body = stringResource(R.string.parental_recovery_body)
        // digitsOnly is false here: text keyboard, no masking and no filtering, since the code may
        // hold letters.
        PinPrompt(
            prompt,
            body = body,
            error = promptError,
            digitsOnly = false,
            onSubmit = { code ->
                val verdict = ParentalControls.resetWithRecovery(code)
                if (verdict == Verdict.Ok) { closeChild(); message = wasReset }
                else promptError = promptErrorFor(verdict, malformed)
            },
            onCancel = ::closeChild,
        )
    }
    // The new recovery code stays up until the user confirms it is written down.
    shownCode?.let { code ->
        val prompt = stringResource(R.string.parental_recovery_made)
        // The code is passed as the string's format argument, so it appears inside the body text.
        val body = stringResource(R.string.parental_recovery_made_body, code)
        val ok = stringResource(R.string.parental_action_written_down)
        // Both buttons carry the same label and both clear shownCode, so either one closes the
        // dialog; BACK does not.
        ConfirmDialog(
            title = prompt,
            body = body,
            confirm = ok,
            cancel = ok,
            onConfirm = { shownCode = null },
            onCancel = { shownCode = null },
        )
    }
}

/**
 * Category locks: move the catalog's categories behind the PIN.
 */
@Composable
internal fun ParentalCategoriesPage(entry: FocusRequester) {
    val parental by ParentalControls.state.collectAsStateWithLifecycle()
    val playlists by PlaylistStore.playlists.collectAsStateWithLifecycle()

    // Category names of every active playlist's sections, gathered again when
    // the playlists change; a section that fails to load contributes nothing.
    var categories by remember { mutableStateOf(emptyList<String>()) }
    // Set true again at each reload, so the old list is replaced by the loading note while names
    // are gathered.
    var loading by remember { mutableStateOf(true) }
    // Keyed on playlists, so a change cancels any run in progress and starts again; the loop
    // itself reads PlaylistStore.active.
    LaunchedEffect(playlists) {
        loading = true
        // If the service is not a MergedCatalogService, service is null, every section adds
        // nothing, and the page ends on the none note.
        val service = Catalogs.getService() as? MergedCatalogService
        // Keeps first-seen order and drops repeats, so a "Kids" group in two playlists or sections
        // appears once; titles are trimmed before adding, so " Kids " merges with it.
        val names = LinkedHashSet<String>()
        // Only sections the playlist carries are queried.
        for (playlist in PlaylistStore.active) CatalogSection.entries
            .filter { playlist.carries(it) }
            .forEach { section ->
                runCatching { service?.allGroups(playlist.id, section).orEmpty() }
                    .getOrDefault(emptyList())
                    .forEach { names.add(it.title.trim()) }
            }
        // Blank titles are dropped after trimming; set order is kept.
        categories = names.filter { it.isNotBlank() }
        loading = false
    }

    // entry is attached only to the first category row, so while loading or with no categories no
    // row holds it.
    TakeFocus(entry, "parental-categories")
    SettingsList {
        item(key = "header") { PageHeader(R.string.parental_categories) }
        item(key = "note") { Note(stringResource(R.string.parental_categories_note)) }
        when {
            loading -> item(key = "loading") { Note(stringResource(R.string.parental_categories_loading)) }
            categories.isEmpty() -> item(key = "none") { Note(stringResource(R.string.parental_categories_none)) }
            else -> categories.forEachIndexed { index, name ->
                item(key = "cat-$name") {
                    // Read at composition for the shown value; the click re-reads the lock so the
                    // toggle flips the current value, not this snapshot.
                    val locked = ParentalControls.isCategoryLocked(name)
                    SettingRow(
                        label = name,
                        value = locked,
                        modifier = if (index == 0) Modifier.focusRequester(entry) else Modifier,
                        onClick = {
                            ParentalControls.setCategoryLocked(name, !ParentalControls.isCategoryLocked(name))
                            // Regroup so the lock takes effect in the catalogs.
                            Catalogs.regroup()
                        },
                    )
                }
            }
        }
        // The extra note appears as soon as any category is locked, even one not listed on this
        // page.
        if (parental.lockedCategories.isNotEmpty()) {
            item(key = "limits") { Note(stringResource(R.string.parental_channel_lock_note)) }
        }
    }
}

/**
 * The gate the viewer raised, waiting for its PIN.
 */
@Composable
fun ParentalPrompt() {
    // A null request means nothing is waiting, and the prompt is not drawn.
    val request by ParentalGate.pending.collectAsStateWithLifecycle()
    // Resolved before the early return so the composition body stays static.
    var error by remember { mutableStateOf<String?>(null) }
    // Both strings are shown as they are, with no attempt count or seconds, unlike
    // promptErrorFor's messages.
    val wrongTemplate = stringResource(R.string.parental_pin_wrong_short)
    val lockedTemplate = stringResource(R.string.parental_locked_out_short)
    if (request == null) return
    val title = stringResource(R.string.parental_title)
    val body = stringResource(R.string.parental_enter_to_watch)
    // The error is cleared on success and on cancel, so the next request starts without an old
    // message.
    PinPrompt(
        title = title,
        body = body,
        error = error,
        onSubmit = { pin ->
            val verdict = ParentalControls.verify(pin)
            when (verdict) {
                // Only an Ok verdict releases the gate; every other verdict keeps the prompt open
                // with an error.
                Verdict.Ok -> { error = null; ParentalGate.release() }
                // Template resolution happens at the call site — this lambda
                // cannot read stringResource itself.
                is Verdict.LockedOut -> { error = lockedTemplate }
                else -> { error = wrongTemplate }
            }
        },
        onCancel = { error = null; ParentalGate.dismiss() },
    )
}

/**
 * The whole-app gate: shown while [AppLock] is locked, until the PIN is
 * entered; the cancel button calls [onLeave] instead.
 */
@Composable
fun AppLockPrompt(onLeave: () -> Unit) {
    // Collected with the lifecycle; the prompt is drawn only while this is true.
    val locked by AppLock.locked.collectAsStateWithLifecycle()
    var error by remember { mutableStateOf<String?>(null) }
    val wrongTemplate = stringResource(R.string.parental_pin_wrong_short)
    val lockedTemplate = stringResource(R.string.parental_locked_out_short)
    // The state and strings above are resolved before this return, so composable calls run in the
    // same order whether or not the app is locked.
    if (!locked) return
    PinPrompt(
        title = stringResource(R.string.parental_app_lock_title),
        body = stringResource(R.string.parental_app_lock_body),
        error = error,
        cancelLabel = stringResource(R.string.parental_app_lock_leave),
        onSubmit = { pin ->
            when (val verdict = ParentalControls.verify(pin)) {
                // Ok clears the error and releases the lock; leaving through onLeave keeps any
                // error as it was.
                Verdict.Ok -> { error = null; AppLock.release() }
                is Verdict.LockedOut -> { error = lockedTemplate }
                else -> { error = wrongTemplate }
            }
        },
        onCancel = onLeave,
    )
}

/**
 * Wrong shows the remaining attempts; LockedOut shows whole seconds left, rounded down and at
 * least 1: 2500 ms left gives 2, 300 ms gives 1, and a lockout already past gives 1 too. Malformed
 * and NoPin share the caller's malformed text, and any other verdict, such as Ok, gives null.
 */
private fun promptErrorFor(verdict: Verdict, malformed: String): String? = when (verdict) {
    is Verdict.Wrong -> SettingsStore.text(R.string.parental_pin_wrong, verdict.remaining)
    is Verdict.LockedOut -> {
        val seconds = ((verdict.untilMs - System.currentTimeMillis()) / 1000L).coerceAtLeast(1L)
        SettingsStore.text(R.string.parental_locked_out, seconds)
    }
    Verdict.Malformed, Verdict.NoPin -> malformed
    else -> null
}

/** Static lambdas of [ParentalScreen]'s LazyColumn items. */
internal object ComposableSingletonsParentalScreenKt {
    /**
     * Each value is built once, on the object's first use, and the same lambda instance is shared
     * by every caller; each draws a header or note from a fixed string resource.
     */
    val parentalTitleHeader: @Composable LazyItemScope.() -> Unit =
        @Composable { SectionHeader(stringResource(R.string.parental_title)) }
    val parentalExplainNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.parental_explain)) }
    val parentalCategoriesHeader: @Composable LazyItemScope.() -> Unit =
        @Composable { SectionHeader(stringResource(R.string.parental_categories)) }
    val parentalCategoriesNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.parental_categories_note)) }
    val parentalReadingGroupsNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.parental_reading_groups)) }
    val parentalNoGroupsNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.parental_no_groups)) }
    val parentalLimitsNote: @Composable LazyItemScope.() -> Unit =
        @Composable { Note(stringResource(R.string.parental_limits)) }
}
