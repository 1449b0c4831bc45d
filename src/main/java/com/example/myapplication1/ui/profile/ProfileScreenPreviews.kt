/*
 * Supplies the sign-out label in the title text style, plus two previews that render
 * ProfileContent with a name and with an empty name.
 */
package com.example.myapplication1.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.R

@Composable
internal fun RowScope.SignOutButtonLabel() {
    Text(
        stringResource(R.string.sign_out),
        style = MaterialTheme.typography.titleMedium,
    )
}

@Preview
@Composable
private fun ProfileContentPreview() {
    // The empty lambda is a no-op callback, so the preview shows layout only.
    ProfileContent("Jordan", {})
}

@Preview
@Composable
private fun ProfileContentEmptyPreview() {
    ProfileContent("", {})
}
