package com.example.myapplication1.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.example.myapplication1.R
import com.example.myapplication1.data.AppUpdate
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.ui.settings.DialogButton
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Auto-update announcement. Silent until the startup check finds a newer
 * build, then shows a centered modal with the release notes and
 * **Later** / **Skip this version** / **Update**. Once a download is running
 * the same modal shows the progress instead, so one modal carries the user
 * from the question to the progress.
 */
@Composable
fun UpdatePrompt() {
    // Cheap guard first: when the feature isn't offered, nothing is collected
    // and no startup probe runs.
    if (!AppUpdate.offered) return
    val context = LocalContext.current
    // Both flows are collected before the announcing check, so a later change to either recomposes
    // this and can open the modal.
    val updateState by AppUpdate.state.collectAsStateWithLifecycle()
    val announcing by AppUpdate.announce.collectAsStateWithLifecycle()
    // The startup probe.
    LaunchedEffect(Unit) { AppUpdate.checkOnStart() }

    // Returning here, before BackHandler and the focus effect, means Back is only intercepted
    // while the modal is actually showing.
    if (!announcing) return
    // Two cards, one modal shell: the question while available…
    val ready = updateState as? AppUpdate.State.Ready
    // …and the live download progress once the user hit "Update".
    val downloading = updateState as? AppUpdate.State.Downloading
    // Announcing alone isn't enough: any state other than Ready or Downloading keeps the modal
    // hidden.
    if (ready == null && downloading == null) return

    // Back closes the modal.
    BackHandler { AppUpdate.stopAnnouncing() }
    // Give the first button focus on open so there's always a visible,
    // keyable target.
    val focusRequester = remember { FocusRequester() }
    // Keyed on a remembered requester, so this runs once per entry into composition. requestFocus
    // throws if the requester isn't yet attached to a node, and runCatching keeps that from
    // crashing the prompt.
    LaunchedEffect(focusRequester) {
        runCatching { focusRequester.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MoodColors.scrim)
            .coversTouches()
            .keepsFocus(),
        contentAlignment = Alignment.Center,
    ) {
        // The card spans half the screen width. Long release notes grow it vertically.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.5f)
                .background(MoodColors.surface, RoundedCornerShape(12.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Ready and Downloading come from one state value, so at most one of them is non-null
            // here.
            val title = stringResource(
                if (downloading != null) R.string.update_prompt_fetching
                else R.string.update_prompt_title
            )
            Text(
                text = title,
                color = MoodColors.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(8.dp))
            if (downloading != null) {
                // Live progress, worded like the Settings row.
                val pct = downloading.percent
                val line = when {
                    // A negative percent means no progress figure yet. The text says "starting",
                    // and ProgressBar draws only the empty track.
                    pct < 0 -> stringResource(R.string.update_prompt_fetching_starting)
                    else -> stringResource(R.string.settings_update_downloading, pct)
                }
                Text(
                    text = line,
                    color = MoodColors.gold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                ProgressBar(pct)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.update_prompt_started),
                    color = MoodColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                // Both cards attach the same focusRequester to their first button.
                DialogButton(
                    label = stringResource(R.string.update_prompt_hide),
                    modifier = Modifier.focusRequester(focusRequester),
                ) { AppUpdate.stopAnnouncing() }
            } else if (ready != null) {
                val body = stringResource(R.string.update_prompt_body, ready.versionName)
                Text(
                    text = body,
                    color = MoodColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Blank notes drop the "what's new" heading as well, so no empty section is shown.
                if (ready.notes.isNotBlank()) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = stringResource(R.string.update_prompt_whats_new),
                        color = MoodColors.gold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = ready.notes,
                        color = MoodColors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            // Release-notes text follows the script of its
                            // own content rather than the UI's direction.
                            textDirection = TextDirection.Content,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.height(16.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // This button takes the initial focus, so the least committal choice is the
                    // default.
                    DialogButton(
                        label = stringResource(R.string.update_prompt_later),
                        isPrimary = false,
                        modifier = Modifier.focusRequester(focusRequester),
                    ) { AppUpdate.stopAnnouncing() }
                    // The skip is keyed by versionCode, not by the displayed versionName.
                    DialogButton(stringResource(R.string.update_prompt_skip), isPrimary = false) {
                        // Persist the skip for this exact version.
                        SettingsStore.skipUpdate(ready.versionCode)
                        AppUpdate.stopAnnouncing()
                    }
                    DialogButton(stringResource(R.string.update_prompt_now)) {
                        // If the download doesn't start, close the prompt.
                        val started = AppUpdate.download(context)
                        if (!started) AppUpdate.stopAnnouncing()
                    }
                }
            }
        }
    }
}

/**
 * Thin progress bar — a percent below 0 renders only the faint empty track.
 */
@Composable
private fun ProgressBar(percent: Int) {
    val shape = CircleShape
    // Draws as one rounded track whose inner leading bar scales with the
    // percentage. Indeterminate (percent<0) just shows the bare track.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(4.dp)
            .background(Color.White.copy(alpha = 0.18f), shape),
        contentAlignment = Alignment.TopStart,
    ) {
        if (percent >= 0) {
            // The fraction maps percent to width, for example 45 becomes 0.45 of the track. A
            // percent of 0 still enters this branch and draws a zero-width bar.
            Box(
                Modifier
                    .fillMaxWidth(percent / 100f)
                    .fillMaxHeight()
                    .background(MoodColors.gold, shape),
            )
        }
    }
}
