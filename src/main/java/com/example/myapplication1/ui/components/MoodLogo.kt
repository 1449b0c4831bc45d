/*
 * Draws the bundled app logo as a proportion-keeping image inside a capped box, labelled with the
 * app-name string for accessibility, and previews it at two cap sizes side by side.
 */
package com.example.myapplication1.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.myapplication1.R
import com.example.myapplication1.ui.theme.MoodTvTheme

/**
 * The app logo, drawn from the bundled `drawable/app_logo` resource.
 *
 * [maxWidth]/[maxHeight] cap the rendered box; [ContentScale.Fit] scales the source
 * inside it so the logo keeps its proportions.
 */
@Composable
fun MoodLogo(
    modifier: Modifier = Modifier,
    maxWidth: Dp = 200.dp,
    maxHeight: Dp = 72.dp,
) {
    // Only upper bounds are set, so when the parent offers less room the box shrinks and Fit
    // scales the logo down with it.
    Image(
        painter = painterResource(R.drawable.app_logo),
        contentDescription = stringResource(R.string.app_name),
        contentScale = ContentScale.Fit,
        modifier = modifier.sizeIn(maxWidth = maxWidth, maxHeight = maxHeight),
    )
}

/**
 * The 640 dp canvas holds both logos: 24 + 200 + 32 + 120 + 24 = 400 dp at most.
 */
@Preview(name = "Mood Logo — tokens", widthDp = 640, heightDp = 240)
@Composable
private fun MoodLogoPreview() {
    MoodTvTheme {
        Row(
            modifier = Modifier
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Default caps of 200 by 72 dp, shown next to a smaller pair for comparison.
            MoodLogo()
            MoodLogo(maxWidth = 120.dp, maxHeight = 44.dp)
        }
    }
}
