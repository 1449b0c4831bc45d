/*
 * Drives the Profile tab through one session: it binds the stores to the Robolectric application,
 * signs a line in against the panel that StandIn.start() serves, and renders ProfileRoute. It then
 * checks that a typed name is kept, that the account's status, expiry and connection text are
 * shown, and that sign-out clears the line. Every store is bound before setContent, and
 * PlaylistStore is bound with whatever credentials XtreamStore holds at that moment.
 */
package com.example.myapplication1.ui.profile

import android.app.Application
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.R
import com.example.myapplication1.StandIn
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.ProfileStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.xtream.XtreamApi
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.data.xtream.XtreamStore
import com.example.myapplication1.ui.theme.MoodTvTheme
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Profile tab over ProfileStore and the line signed in on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileRouteTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun theNameIsKeptTheLineShowsAndSignOutLeavesNothingToShowButSignIn() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        SettingsStore.bind(context)
        ProfileStore.bind(context)
        XtreamStore.bind(context)
        PlaylistStore.bind(context, XtreamStore.credentials.value, null)
        // What sign-in does with a good line.
        val line = XtreamCredentials(StandIn.start(), "demo", "demo123")
        // runBlocking waits for the suspend call, so the account exists before save and before the
        // screen composes.
        val account = runBlocking { XtreamApi(line).authenticate() }
        XtreamStore.save(line, account)
        compose.setContent { MoodTvTheme { ProfileRoute() } }

        compose.onNode(hasSetTextAction()).performTextInput("Sam")
        compose.onNode(hasSetTextAction()).assertTextEquals("Sam")
        // Binding again reloads from storage, so the assert checks that the name was persisted,
        // not only held in memory.
        ProfileStore.bind(context)
        assertEquals("Sam", ProfileStore.displayName.value)

        compose.onNodeWithText("Active").assertExists()
        // Seconds times 1000 gives the milliseconds Date takes, e.g. 1700000000 becomes
        // 1700000000000. It is shown as the default locale's medium date, and the !! fails the
        // test if the panel gave no expiry.
        compose.onNodeWithText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(account.expiresAtSeconds!! * 1000))).assertExists()
        // The resource is filled with 0 and 2, and the screen must show exactly that text for this
        // account.
        compose.onNodeWithText(SettingsStore.text(R.string.connections_of, 0, 2)).assertExists()

        // The result of sign-out is checked in the stores rather than on screen.
        compose.onNodeWithText(SettingsStore.text(R.string.sign_out)).performClick()
        assertEquals(XtreamCredentials.Empty, XtreamStore.credentials.value)
        // MainActivity shows sign-in while no playlist is complete.
        assertTrue(PlaylistStore.playlists.value.none { it.isComplete })
    }
}
