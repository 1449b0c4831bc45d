/*
 * Renders the TV profile screen, where the user sets a display name, sees details of the current
 * line and signs out. ProfileRoute collects the display name, the Xtream credentials and the
 * account from their stores. It passes plain values and callbacks to the stateless ProfileContent,
 * which draws the identity block, the name field, the line details and the sign-out button. Each
 * keystroke goes to ProfileStore.setDisplayName, and the new name returns through the collected
 * flow. The defaults on ProfileContent let the previews render without any store.
 */
package com.example.myapplication1.ui.profile

import androidx.compose.animation.animateColorAsState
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.ProfileStore
import com.example.myapplication1.data.license.LicenseGate
import com.example.myapplication1.data.xtream.XtreamAccount
import com.example.myapplication1.data.xtream.XtreamStore
import com.example.myapplication1.ui.components.exitLeftToNav
import com.example.myapplication1.ui.contentHorizontalPadding
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme
import java.text.DateFormat
import java.util.Date
import com.example.myapplication1.R

/**
 * Profile — display name, line details and sign-out.
 */
@Composable
fun ProfileRoute(modifier: Modifier = Modifier) {
    // Collection follows the lifecycle, so these values update, and the screen recomposes, only
    // while the screen is at least started.
    val name by ProfileStore.displayName.collectAsStateWithLifecycle()
    // The sign-out handler filters playlists on this value's host and username, so it removes only
    // playlists whose host and username both match the current line.
    val credentials by XtreamStore.credentials.collectAsStateWithLifecycle()
    // A null account hides the whole line-details section in ProfileContent.
    val account by XtreamStore.account.collectAsStateWithLifecycle()

    // Sign-out runs all the resets in one handler, so the profile, the line's playlist, the stored
    // credentials and the catalogs are cleared together. The app shows sign-in once no complete
    // playlist is left.
    ProfileContent(
        name = name,
        onNameChange = ProfileStore::setDisplayName,
        modifier = modifier,
        server = LicenseGate.nameOf(credentials.host) ?: credentials.host,
        account = account,
        onSignOut = {
            ProfileStore.signOut()
            PlaylistStore.playlists.value
                .filter { it.host == credentials.host && it.username == credentials.username }
                .forEach { PlaylistStore.remove(it.id) }
            XtreamStore.clear()
            Catalogs.reset()
        },
    )
}

/**
 * Stateless: everything shown comes from the parameters, and the name changes only when the caller
 * passes a new value. A blank server shows a note instead of the badge line, a null account hides
 * the line section, and the default onSignOut does nothing.
 */
@Composable
fun ProfileContent(
    name: String,
    onNameChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    server: String = "",
    account: XtreamAccount? = null,
    onSignOut: () -> Unit = {},
) {
    // The content starts at the top left, with the shared horizontal content padding, so it lines
    // up with the other screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = contentHorizontalPadding, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Identity block — avatar, headline and the server name as the
        // badge line. Until a name is typed the headline falls back to the
        // section name so the view never reads blank.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 56 dp box with 50 percent corners becomes a circle filled with a gold-to-navy
            // gradient.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(
                        brush = Brush.linearGradient(
                            listOf(MoodColors.goldDim, MoodColors.logoNavy),
                        ),
                        shape = RoundedCornerShape(50),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // With no content description, accessibility services treat the icon as
                // decoration.
                Icon(
                    imageVector = Icons.Outlined.Person,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = MoodColors.goldBright,
                )
            }
            Spacer(Modifier.width(16.dp))
            Column {
                // ifBlank also catches whitespace-only names, so a name of "   " still shows the
                // section name.
                Text(
                    text = name.ifBlank { stringResource(R.string.profile) },
                    color = MoodColors.textPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The server is the licensed name for the host when LicenseGate knows one,
                // otherwise the raw host, and the note is shown only when that is blank.
                Text(
                    text = server.ifBlank { stringResource(R.string.profile_name_note) },
                    color = MoodColors.textTertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(28.dp))

        // Personalization — the display name.
        Text(
            text = stringResource(R.string.your_name),
            color = MoodColors.textSecondary,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))
        // The field displays only the name passed in, so typing relies on onNameChange feeding the
        // new value back.
        NameField(name = name, onNameChange = onNameChange)

        // Line details — the Xtream account facts, when known.
        if (account != null) {
            Spacer(Modifier.height(24.dp))
            Text(
                text = stringResource(R.string.your_line),
                color = MoodColors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(8.dp))
            // The status string is shown exactly as the account holds it.
            LineDetail(stringResource(R.string.line_status), account.status)
            // The expiry row is left out when the account has no expiry time.
            account.expiresAtSeconds?.let {
                LineDetail(
                    stringResource(R.string.line_expires),
                    formatExpiry(it),
                )
            }
            // A zero or negative maximum hides the row; with 1 active and 3 allowed,
            // connections_of receives (1, 3) in that order.
            if (account.maxConnections > 0) {
                LineDetail(
                    stringResource(R.string.line_connections),
                    stringResource(R.string.connections_of, account.activeConnections, account.maxConnections),
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        // When focused, the button grows to 1.05 times its size and turns the notification color,
        // so it stands out from the neutral surface it uses at rest.
        Button(
            onClick = onSignOut,
            // Left from the button → the rail.
            modifier = Modifier.exitLeftToNav(),
            scale = ButtonDefaults.scale(focusedScale = 1.05f),
            shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
            colors = ButtonDefaults.colors(
                containerColor = MoodColors.surfaceElevated,
                contentColor = MoodColors.textSecondary,
                focusedContainerColor = MoodColors.notification,
                focusedContentColor = MoodColors.textPrimary,
            ),
        ) { Text(stringResource(R.string.sign_out)) }
    }
}

/** Epoch seconds → locale medium date; "—" when formatting fails. */
private fun formatExpiry(epochSeconds: Long): String = runCatching {
    // Date takes milliseconds, so seconds are multiplied by 1000: 1_700_000_000 becomes
    // 1_700_000_000_000. Any exception thrown while formatting yields the dash.
    DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(epochSeconds * 1000))
}.getOrDefault("—")

@Composable
private fun LineDetail(label: String, value: String) {
    // Top alignment keeps the label level with the first line of a value that wraps.
    Row(
        modifier = Modifier.padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 120 dp label width makes the values of all rows start in one column.
        Text(
            text = label,
            modifier = Modifier.width(120.dp),
            color = MoodColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = value,
            color = MoodColors.textPrimary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Single-line name field whose border and background follow focus, with a
 * placeholder while it is empty.
 */
@Composable
private fun NameField(name: String, onNameChange: (String) -> Unit) {
    // remember keeps one source across recompositions, and the text field reports its focus
    // through it, so focused tracks the field itself.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // Colors fade to their new targets when focus changes instead of switching at once; the label
    // only names the animation for tooling.
    val borderColor by animateColorAsState(
        targetValue = if (focused) MoodColors.focus else MoodColors.outline,
        label = "nameBorder",
    )
    val containerColor by animateColorAsState(
        targetValue = if (focused) MoodColors.surfaceElevated else MoodColors.surface,
        label = "nameBackground",
    )
    // Background and border come before padding, so the 14 dp inset applies to the text inside the
    // outline rather than to the outline itself.
    Box(
        modifier = Modifier
            .width(420.dp)
            .height(44.dp)
            .background(containerColor, RoundedCornerShape(10.dp))
            .border(
                width = if (focused) 1.5.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 14.dp)
            .exitLeftToNav(), // left from the field → the rail
        contentAlignment = Alignment.CenterStart,
    ) {
        // singleLine keeps Enter from inserting line breaks, and the keyboard shows a Done action
        // with no keyboardActions handler attached.
        BasicTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                color = MoodColors.textPrimary,
                fontSize = 15.sp,
                lineHeight = 20.sp,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(MoodColors.gold),
        )
        // The placeholder sits in the same CenterStart box over the empty field. It appears only
        // for a truly empty string, unlike the headline, which also falls back on blank names.
        if (name.isEmpty()) {
            Text(
                text = stringResource(R.string.type_your_name),
                color = MoodColors.textTertiary,
                fontSize = 15.sp,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Previews a 1920×1080 dp TV screen at 320 dpi; with default parameters there is no account
 * section, and the note replaces the server.
 */
@Preview(name = "Profile — named", device = "spec:width=1920dp,height=1080dp,dpi=320")
@Composable
private fun ProfileNamedPreview() = MoodTvTheme { ProfileContent(name = "Sam", onNameChange = {}) }

/**
 * With an empty name, the headline shows the section name and the field shows its placeholder.
 */
@Preview(name = "Profile — blank name", device = "spec:width=1920dp,height=1080dp,dpi=320")
@Composable
private fun ProfileEmptyPreview() = MoodTvTheme { ProfileContent(name = "", onNameChange = {}) }
