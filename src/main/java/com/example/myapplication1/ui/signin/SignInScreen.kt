/*
 * Builds the TV sign-in screen with Compose for TV. SignInRoute collects SignInViewModel's uiState
 * and passes it, together with the view model's signIn and dismissError, to the stateless
 * SignInScreen. SignInScreen keeps the host, username and password text locally and derives the
 * connecting flag, the error text and whether submission is allowed from the state. Every edit
 * calls onEdit before or after updating the text. CredentialField makes each input D-pad friendly:
 * an idle row is the focus target, a real BasicTextField exists only while typing, and
 * FocusRequesters plus an IME-visibility poll pass focus back and forth.
 */
package com.example.myapplication1.ui.signin

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.license.LicenseGate
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.ui.components.HostChooser
import com.example.myapplication1.ui.components.HostRow
import com.example.myapplication1.ui.components.MoodLogo
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme
import kotlinx.coroutines.delay

/**
 * Interval between IME-visibility checks while typing; with 250 ms, a dismissed keyboard is
 * noticed up to about a quarter of a second late.
 */
private const val KEYBOARD_POLL_MS = 250L

/**
 * Connects the view model to the stateless screen; remember keyed on viewModel keeps the same
 * function-reference instances while the view model is unchanged, so SignInScreen does not receive
 * new lambdas on every recomposition.
 */
@Composable
fun SignInRoute(modifier: Modifier = Modifier) {
    val viewModel: SignInViewModel = viewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // emitted in the background is picked up on return.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    SignInScreen(
        state = state,
        onSignIn = remember(viewModel) { viewModel::signIn },
        onEdit = remember(viewModel) { viewModel::dismissError },
        modifier = modifier,
    )
}

/**
 * Field text lives in plain remember, so it survives recomposition but not leaving the
 * composition; all parameters have defaults so previews can call it bare.
 */
@Composable
fun SignInScreen(
    modifier: Modifier = Modifier,
    state: SignInUiState = SignInUiState.Editing,
    onSignIn: (host: String, username: String, password: String) -> Unit = { _, _, _ -> },
    onEdit: () -> Unit = {},
) {
    // Computed once per composition lifetime; a later change to LicenseGate.hosts is not seen by
    // this screen.
    val hosts = remember { LicenseGate.hosts }
    // Empty string when there are no hosts; used only as the starting value, because the
    // remembered state below ignores later values.
    val firstHost = hosts.firstOrNull()?.url.orEmpty()
    var host by remember { mutableStateOf(firstHost) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordRevealed by remember { mutableStateOf(false) }
    var showHostPicker by remember { mutableStateOf(false) }
    // Attached to whichever first control is shown, the typed host field or HostRow, and requested
    // once by the effect at the end.
    val hostFocus = remember { FocusRequester() }
    val connecting = state is SignInUiState.Connecting
    // Null unless the state is Failed, which makes BrandColumn leave its error slot empty.
    val errorMessage = (state as? SignInUiState.Failed)?.message
    val canSubmit = !connecting &&
        host.isNotBlank() &&
        username.isNotBlank() &&
        password.isNotBlank()

    // Children are drawn in order, so the host picker declared last lies on top of the backdrop
    // and the card.
    Box(modifier.fillMaxSize()) {
        SignInBackdrop()
        // The card is centred within the top 55% of the height; on a 540 dp tall screen, that is
        // the top 297 dp.
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.55f),
            contentAlignment = Alignment.Center,
        ) {
            // A single centred horizontal card: the message panel and the form share it.
            Row(
                Modifier
                    .width(670.dp)
                    .clip(CardShape)
                    .background(MoodColors.surface.copy(alpha = 0.90f))
                    .border(1.dp, MoodColors.gold.copy(alpha = 0.22f), CardShape)
                    .padding(horizontal = 30.dp, vertical = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Takes the width left over in the card: 670 dp minus 60 dp of horizontal padding,
                // minus the 350 dp form, minus the 32 dp gap, leaves 228 dp.
                BrandColumn(
                    Modifier.weight(1f),
                    error = errorMessage,
                    hasHosts = hosts.isNotEmpty(),
                )
                Column(
                    Modifier.width(SignInFormWidth),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // With no hosts, the user types the server; otherwise the server is chosen
                    // from the list through HostRow and the picker.
                    if (hosts.isEmpty()) {
                        // Each change first calls onEdit, then tries to read the whole text as a
                        // playlist URL.
                        CredentialField(
                            value = host,
                            onValueChange = {
                                onEdit()
                                val credentials = XtreamCredentials.fromPlaylistUrl(it)
                                if (credentials != null) {
                                    // When fromPlaylistUrl returns credentials, all three fields
                                    // are overwritten from them, and the host field then shows
                                    // credentials.host instead of the pasted text.
                                    host = credentials.host
                                    username = credentials.username
                                    password = credentials.password
                                } else {
                                    // Text that yields no credentials is kept as typed.
                                    host = it
                                }
                            },
                            placeholder = "http://your-server.com:8080",
                            leadingIcon = Icons.Outlined.Dns,
                            keyboardType = KeyboardType.Uri,
                            modifier = Modifier.focusRequester(hostFocus),
                            enabled = !connecting,
                        )
                    } else {
                        // Opening only raises showHostPicker; the choice itself arrives through
                        // HostChooser's onPick below.
                        HostRow(
                            hosts = hosts,
                            selectedUrl = host,
                            onOpen = { showHostPicker = true },
                            modifier = Modifier.focusRequester(hostFocus),
                            enabled = !connecting,
                        )
                    }
                    Spacer(Modifier.height(FormFieldGap))
                    CredentialField(
                        value = username,
                        onValueChange = { username = it; onEdit() },
                        placeholder = stringResource(R.string.username),
                        leadingIcon = Icons.Outlined.Person,
                        enabled = !connecting,
                    )
                    Spacer(Modifier.height(FormFieldGap))
                    // Uses ImeAction.Done so the keyboard's action key can submit; onImeAction
                    // checks canSubmit, so it applies the same rule as the button's enabled flag.
                    CredentialField(
                        value = password,
                        onValueChange = { password = it; onEdit() },
                        placeholder = stringResource(R.string.password),
                        leadingIcon = Icons.Outlined.Lock,
                        enabled = !connecting,
                        isPassword = true,
                        revealed = passwordRevealed,
                        onToggleReveal = { passwordRevealed = !passwordRevealed },
                        imeAction = ImeAction.Done,
                        onImeAction = { if (canSubmit) onSignIn(host, username, password) },
                    )
                    Spacer(Modifier.height(FieldContentSpacing))
                    // Sends the current local text; disabling through canSubmit blocks clicks
                    // while connecting or while any field is blank.
                    Button(
                        onClick = { onSignIn(host, username, password) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp),
                        enabled = canSubmit,
                        scale = ButtonDefaults.scale(focusedScale = 1.04f),
                        shape = ButtonDefaults.shape(shape = RoundedCornerShape(10.dp)),
                        // The focused button flips from gold to the focus color.
                        colors = ButtonDefaults.colors(
                            containerColor = MoodColors.gold,
                            contentColor = MoodColors.onAccent,
                            focusedContainerColor = MoodColors.focus,
                            focusedContentColor = MoodColors.onAccent,
                            disabledContainerColor = MoodColors.gold,
                            disabledContentColor = MoodColors.onAccent.copy(alpha = 0.45f),
                        ),
                    ) {
                        Box(
                            Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // While connecting, the label becomes the pulsing ConnectingLabel; the
                            // button is disabled in that state because canSubmit is false.
                            if (connecting) {
                                ConnectingLabel()
                            } else {
                                Text(
                                    stringResource(R.string.sign_in),
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                    }
                }
            }
        }

        // A chosen host replaces the current one, closes the picker and calls onEdit like a typed
        // change; cancelling only closes it.
        if (showHostPicker) {
            HostChooser(
                hosts = hosts,
                selectedUrl = host,
                onPick = { chosen ->
                    host = chosen.url
                    showHostPicker = false
                    onEdit()
                },
                onCancel = { showHostPicker = false },
            )
        }
    }

    // Runs once, after the first composition has attached hostFocus; runCatching swallows the
    // exception requestFocus throws when the requester is not attached to a focusable node.
    LaunchedEffect(Unit) {
        runCatching { hostFocus.requestFocus() }
    }
}

/** The left message panel: brand, a headline, the sign-in copy, and the inline error. */
@Composable
private fun BrandColumn(
    modifier: Modifier = Modifier,
    error: String? = null,
    hasHosts: Boolean = false,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Logo bounds are maxima; in the card, this column is only 228 dp wide.
        MoodLogo(maxWidth = 280.dp, maxHeight = 100.dp)
        Spacer(Modifier.height(18.dp))
        Text(
            stringResource(R.string.sign_in_to_your_line),
            color = MoodColors.textPrimary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(8.dp))
        // The body text differs depending on whether a host list exists.
        Text(
            stringResource(
                id = if (hasHosts) R.string.sign_in_body_hosts else R.string.sign_in_body_free,
            ),
            color = MoodColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            style = MaterialTheme.typography.bodySmall,
        )
        // Fixed-height slot for the inline error, so the layout doesn't shift when it appears.
        Box(Modifier.height(SignInErrorHeight).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Below the 14 dp top padding, the 40 dp slot leaves 26 dp for the icon and message
            // row.
            if (error != null) {
                Row(
                    Modifier.padding(top = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.ErrorOutline,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = MoodColors.gold,
                    )
                    Text(
                        error,
                        color = MoodColors.gold,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Pulses a small dot beside the connecting text.
 */
@Composable
private fun ConnectingLabel() {
    val pulse = rememberInfiniteTransition(label = "connecting")
    // Alpha runs from 0.45 to 1 over 700 ms and back again (Reverse), so one full pulse takes 1.4
    // s and repeats for as long as the label is shown.
    val alpha by pulse.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "connectingAlpha",
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot uses the background color at the animated alpha, so it fades in and out against
        // the button container.
        Box(
            Modifier
                .size(8.dp)
                .background(MoodColors.background.copy(alpha = alpha), CircleShape),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.connecting),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Custom-drawn credential field. It measures the same whether focused or not; focus only changes its
 * chrome. D-pad keys are handled explicitly, and the text input exists only while typing.
 */
@Composable
private fun CredentialField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leadingIcon: ImageVector,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isPassword: Boolean = false,
    revealed: Boolean = false,
    onToggleReveal: (() -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onImeAction: () -> Unit = {},
) {
    // Shared by the focusable row and the BasicTextField, so focused stays true whether the row or
    // the text input has focus, and turns false when focus moves to the reveal toggle or leaves
    // the field.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // fieldFocus targets the text input while typing; boxFocus targets the focusable field row otherwise.
    val fieldFocus = remember { FocusRequester() }
    // Attached to RevealToggle, so RIGHT from the row can target it.
    val revealFocus = remember { FocusRequester() }
    val boxFocus = remember { FocusRequester() }
    // Switches between drawn text and the real input, and removes the row's own focusability while
    // true.
    var typing by remember { mutableStateOf(false) }
    // Tells the first typing effect to return focus to the row once typing ends; set by Back and
    // by the keyboard being dismissed.
    var handBackToRow by remember { mutableStateOf(false) }
    // Pending direction set by UP or DOWN while typing, and used once typing has ended.
    var leaveTowards by remember { mutableStateOf<FocusDirection?>(null) }
    // Only the color is animated; the border width changes at once, and neither changes the
    // layout.
    val borderColor by animateColorAsState(
        targetValue = if (focused) MoodColors.focus else MoodColors.outline,
        label = "signInBorder",
    )
    val focusManager = LocalFocusManager.current
    val view = LocalView.current

    // When typing starts, focus moves to the text input. When it ends, focus goes back to the field row,
    // and then moves on in the pending direction if one was set.
    LaunchedEffect(typing) {
        // Runs after the composition that added the text field, so fieldFocus is already attached
        // when it is requested.
        if (typing) {
            runCatching { fieldFocus.requestFocus() }
        } else if (leaveTowards != null) {
            // Takes the direction and clears it before moving, so a later end of typing does not
            // repeat the move.
            val direction = leaveTowards
            leaveTowards = null
            // Focusing the row first makes moveFocus start from the row rather than from the
            // removed text field; for example, DOWN while typing the username returns to that row
            // and then moves down from it.
            runCatching { boxFocus.requestFocus() }
            direction?.let(focusManager::moveFocus)
        } else if (handBackToRow) {
            // Cleared before the request, so a later end of typing does not take focus back to
            // this row.
            handBackToRow = false
            runCatching { boxFocus.requestFocus() }
        }
    }
    // While typing, poll the IME: once it has been shown and is then hidden, stop typing and hand focus
    // back to the row.
    LaunchedEffect(typing) {
        // Keyed on typing, so this coroutine is cancelled and restarted whenever typing changes,
        // and does nothing while idle.
        if (!typing) return@LaunchedEffect
        // The keyboard may not be visible on the first polls; without this flag, a first check at
        // 250 ms seeing no IME would end typing at once, so hiding counts only after a poll has
        // seen the IME shown.
        var imeWasShown = false
        while (true) {
            delay(KEYBOARD_POLL_MS)
            // Missing root insets, as on a detached view, count as no keyboard.
            val imeShown = ViewCompat.getRootWindowInsets(view)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
            if (imeShown) {
                imeWasShown = true
            } else if (imeWasShown) {
                handBackToRow = true
                // Setting typing to false also restarts this effect; the break ends the loop right
                // away.
                typing = false
                break
            }
        }
    }
    // Leaving the field ends typing.
    LaunchedEffect(focused) { if (!focused) typing = false }

    // Outside typing, the row itself is the focus target.
    val field: Modifier = modifier
        .let { if (!typing) it.focusRequester(boxFocus) else it }
        .let { if (!typing) it.focusable(enabled, interactionSource) else it }
        .semantics { onClick { if (enabled) typing = true; enabled } }
        .onPreviewKeyEvent { event ->
            if (!enabled || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Preview handlers see keys before the row's children, including the text field and
            // the reveal toggle; only key-down is handled, so each press acts once, and a disabled
            // field lets every key through.
            when (event.key) {
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    // OK on the row starts typing; on the reveal toggle it is left to the toggle.
                    if (focused && !typing) {
                        // Recomposes into the real text field, and the typing effect then moves
                        // focus into it.
                        typing = true
                        true
                    } else {
                        false
                    }
                }
                Key.DirectionRight -> {
                    // From the row, RIGHT moves onto the reveal toggle when there is one.
                    if (focused && !typing && onToggleReveal != null) {
                        // Only from the idle row: while typing, RIGHT reaches the text field for
                        // cursor movement.
                        runCatching { revealFocus.requestFocus() }
                        true
                    } else {
                        false
                    }
                }
                Key.DirectionLeft -> {
                    // From the reveal toggle, LEFT comes back to the row.
                    if (!focused && !typing) {
                        // With the row not focused and no typing, a key that reaches this handler
                        // comes from focus inside the row, which here is the reveal toggle.
                        runCatching { boxFocus.requestFocus() }
                        true
                    } else {
                        false
                    }
                }
                Key.DirectionUp, Key.DirectionDown -> {
                    // While typing, UP/DOWN stop typing and then move on from the row.
                    if (typing) {
                        // For example, DOWN while typing stores FocusDirection.Down and ends
                        // typing; the typing effect then refocuses the row and moves down.
                        leaveTowards = if (event.key == Key.DirectionUp) FocusDirection.Up else FocusDirection.Down
                        typing = false
                        true
                    } else {
                        false
                    }
                }
                Key.Back -> {
                    if (typing) {
                        handBackToRow = true
                        // Consuming Back while typing closes only the edit mode instead of leaving
                        // the screen; when idle, Back passes on.
                        typing = false
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        }
        .fillMaxWidth()
        .height(SignInFieldHeight)
        .background(
            if (focused) MoodColors.surfaceElevated else MoodColors.background.copy(alpha = 0.55f),
            FieldShape,
        )
        .border(if (focused) 1.5.dp else 1.dp, borderColor, FieldShape)
        .padding(horizontal = 15.dp)

    // The field modifier drops its focus requester and focusability while typing, so the text
    // field is then the only focus target; its semantics click starts typing when the field is
    // enabled and reports whether it did.
    Row(
        field,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tint follows the same focused flag as the border, including while typing.
        Icon(
            imageVector = leadingIcon,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = if (focused) MoodColors.focus else MoodColors.textTertiary,
        )
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // Idle renders only the drawn text; edit mode renders only the real field.
            if (typing) {
                // Only onDone is wired, so onImeAction runs only for a field whose imeAction is
                // Done, which here is the password field.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(fieldFocus),
                    enabled = enabled,
                    readOnly = false,
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = MoodColors.textPrimary,
                        fontSize = 17.sp,
                        lineHeight = 22.sp,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
                    keyboardActions = KeyboardActions(onDone = { onImeAction() }),
                    singleLine = true,
                    visualTransformation = if (isPassword && !revealed) {
                        PasswordVisualTransformation()
                    } else {
                        VisualTransformation.None
                    },
                    interactionSource = interactionSource,
                    cursorBrush = SolidColor(MoodColors.gold),
                )
            } else {
                // A hidden password draws one mask character for each character of value, so "abc"
                // shows three marks; a revealed password and the other fields show the text as it
                // is.
                Text(
                    text = if (isPassword && !revealed) "\u2022".repeat(value.length) else value,
                    color = MoodColors.textPrimary,
                    fontSize = 17.sp,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Placeholder, shown while the field is empty and not being edited.
            if (value.isEmpty() && !typing) {
                // Drawn in the same Box as the text; the value is empty here, so the two never
                // overlap.
                Text(
                    text = placeholder,
                    color = MoodColors.textTertiary,
                    fontSize = 17.sp,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The reveal toggle is composed only when onToggleReveal is given, which here is only the
        // password field.
        onToggleReveal?.let {
            RevealToggle(
                revealed = revealed,
                enabled = enabled,
                onClick = it,
                modifier = Modifier.focusRequester(revealFocus),
            )
        }
    }
}

/**
 * The icon shows what pressing will do: Visibility while hidden and VisibilityOff while revealed,
 * each with a matching content description.
 */
@Composable
private fun RevealToggle(
    revealed: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Borderless: a transparent container that fills with the focus color when focused.
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(6.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = MoodColors.textTertiary,
            focusedContainerColor = MoodColors.focus,
            focusedContentColor = MoodColors.onAccent,
        ),
        // Subtle focus growth so moving onto the eye reads clearly, still borderless.
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.10f),
    ) {
        Icon(
            imageVector = if (revealed) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (revealed) {
                stringResource(R.string.hide_password)
            } else {
                stringResource(R.string.show_password)
            },
            modifier = Modifier
                .padding(5.dp)
                .size(19.dp),
        )
    }
}

@Preview
@Composable
private fun SignInEmptyPreview() {
    // Default state and no hosts' text, so it shows the Editing layout with empty fields.
    MoodTvTheme { SignInScreen() }
}

@Preview
@Composable
private fun SignInFailedPreview() {
    MoodTvTheme {
        // A long message shows how the fixed error slot handles wrapped text.
        SignInScreen(
            state = SignInUiState.Failed("Invalid credentials. Check your username and password and try again."),
        )
    }
}

@Preview
@Composable
private fun SignInConnectingPreview() {
    // Shows the disabled button with the pulsing connecting label.
    MoodTvTheme { SignInScreen(state = SignInUiState.Connecting) }
}

// Geometry.

private val CardShape = RoundedCornerShape(22.dp)
/**
 * The same shape is used for the field's background and its border, so the fill and the outline
 * match.
 */
private val FieldShape = RoundedCornerShape(11.dp)
/** Form width (dp). The login card is one horizontal frame: message panel on the left, fields on the
 *  right. */
private val SignInFormWidth = 350.dp
/** Vertical gap between the stacked input rows. */
private val FormFieldGap = 9.dp
/** Gap between the last input and the sign-in button. */
private val FieldContentSpacing = 13.dp
/** Reserved height of the message panel's inline error block; keeps geometry stable (no shift). */
private val SignInErrorHeight = 40.dp
/** Single-line credential input field height (dp). */
private val SignInFieldHeight = 47.dp

/*
 * Keeps three reusable composable lambdas, each drawing SignInScreen in a different sign-in state.
 */
object ComposableSingletonsSignInScreen {
    /**
     * Relies on SignInScreen's default state.
     */
    val signInScreenEmpty: @Composable () -> Unit = {
        SignInScreen()
    }
    /**
     * Shows the failure state with a fixed message.
     */
    val signInScreenFailed: @Composable () -> Unit = {
        SignInScreen(state = SignInUiState.Failed("Wrong username or password."))
    }
    /**
     * Shows the in-progress connecting state.
     */
    val signInScreenConnecting: @Composable () -> Unit = {
        SignInScreen(state = SignInUiState.Connecting)
    }
}
