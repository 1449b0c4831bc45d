/*
 * Centers a placeholder that shows the caller's label above the coming_soon string resource, in
 * the MoodColors secondary and tertiary text colors.
 */
package com.example.myapplication1.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.ui.theme.MoodColors

@Composable
fun ComingSoon(label: String, modifier: Modifier = Modifier) {
    // The caller's modifier gets fillMaxSize, so the Box fills its parent and centers the Column
    // both ways.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The fixed 80 dp height with top arrangement gives the centered block a constant size,
        // with both texts stacked from its top.
        Column(
            modifier = Modifier.height(80.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = label,
                color = MoodColors.textSecondary,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(6.dp))
            // stringResource reads the composition's resources, so under AppLocale this text
            // follows the chosen language.
            Text(
                text = stringResource(R.string.coming_soon),
                color = MoodColors.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
