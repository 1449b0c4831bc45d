/*
 * Shows a centered TV card that tells the viewer why access is blocked and offers one button whose
 * click goes straight to the caller's onRetry. The LockedOut reason picks both texts: headline and
 * explanation each map the same four reasons to their own string resource. A FocusRequester is
 * kept across recompositions and attached to the button, and an effect then moves focus there once
 * the screen is composed. The previews wrap the screen in MoodTvTheme so the MoodColors and
 * typography show as they do in the app.
 */
package com.example.myapplication1.ui.license

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.license.LockedOut
import com.example.myapplication1.ui.components.MoodLogo
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme

// Full-screen lock screen shown when the viewer is locked out; the only
// action offered is the single button below.
private val CardShape = RoundedCornerShape(20.dp)

@Composable
fun LicenseLockScreen(
    reason: LockedOut,
    modifier: Modifier = Modifier,
    /** Called from the single action button. */
    onRetry: () -> Unit = {},
) {
    // remember keeps one FocusRequester for the life of this composition, so the button's modifier
    // and the LaunchedEffect below refer to the same instance.
    val requester = remember { FocusRequester() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MoodColors.background),
        contentAlignment = Alignment.Center,
    ) {
        // The clip comes before the background so the surface fill takes the rounded CardShape
        // corners, and the border uses the same shape to match. The padding comes last, so it
        // insets only the content.
        Column(
            modifier = Modifier
                .width(620.dp)
                .clip(CardShape)
                .background(MoodColors.surface)
                .border(width = 1.dp, color = MoodColors.outline, shape = CardShape)
                .padding(horizontal = 48.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MoodLogo(maxWidth = 280.dp, maxHeight = 100.dp)
            Text(
                text = headline(reason),
                color = MoodColors.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = explanation(reason),
                color = MoodColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
                fontSize = 16.sp,
            )
            // fillMaxWidth(0.5f) measures against the card's inner width. That is 620dp minus 2 ×
            // 48dp of padding, so 524dp, which makes the button 262dp wide. When focused, it
            // switches to the focus colour and grows by 4%.
            Button(
                onClick = onRetry,
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(10.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = MoodColors.gold,
                    contentColor = MoodColors.onAccent,
                    focusedContainerColor = MoodColors.focus,
                    focusedContentColor = MoodColors.onAccent,
                ),
                scale = ButtonDefaults.scale(focusedScale = 1.04f),
                modifier = Modifier
                    .fillMaxWidth(0.5f)
                    .height(48.dp)
                    .focusRequester(requester),
            ) {
                Text(
                    text = stringResource(R.string.locked_back_to_login),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }

    // Take focus as soon as the lock screen appears so the remote DPAD has
    // somewhere to go from the moment this exists.
    LaunchedEffect(Unit) {
        // Any exception from requestFocus is swallowed. If the request fails, the screen still
        // shows, just without a focused button. LaunchedEffect(Unit) runs this once each time the
        // screen enters composition, after the first frame has attached the requester to the
        // button.
        runCatching { requester.requestFocus() }
    }
}

/**
 * This is the short title for each reason. Keep its cases in step with explanation so every reason
 * has both a headline and a body.
 */
@Composable
private fun headline(reason: LockedOut): String = stringResource(
    when (reason) {
        LockedOut.Expired -> R.string.locked_expired
        LockedOut.Suspended -> R.string.locked_suspended
        LockedOut.Unreachable -> R.string.locked_unreachable
        LockedOut.Unknown -> R.string.locked_unknown
    },
)

/**
 * This is the longer body text for each reason. It is shown in the secondary colour under the
 * headline.
 */
@Composable
private fun explanation(reason: LockedOut): String = stringResource(
    when (reason) {
        LockedOut.Expired -> R.string.locked_expired_body
        LockedOut.Suspended -> R.string.locked_suspended_body
        LockedOut.Unreachable -> R.string.locked_unreachable_body
        LockedOut.Unknown -> R.string.locked_unknown_body
    },
)

/**
 * The preview uses the default onRetry, so pressing the button does nothing here.
 */
@Preview(name = "Locked – expired")
@Composable
private fun ExpiredPreview() {
    MoodTvTheme {
        LicenseLockScreen(reason = LockedOut.Expired)
    }
}

/**
 * This preview renders the Unreachable reason, to check the length of its text in the fixed-width
 * card.
 */
@Preview(name = "Locked – unreachable")
@Composable
private fun UnreachablePreview() {
    MoodTvTheme {
        LicenseLockScreen(reason = LockedOut.Unreachable)
    }
}
