/*
 * Drives MainActivity under Robolectric on a landscape 960 by 540 dp screen with native graphics,
 * against the StandIn server started before the activity launches. The first test watches
 * LicenseGate settle to Blocked and rechecks it. The second mounts AppContent directly, signs in
 * and switches lanes on the rail. The third checks the confirm-exit Back handling, and the last
 * checks that the sign-in fields keep spaces typed inside them. Work that leaves the main thread
 * is waited out with await: each round idles the main looper, moves a paused compose clock, then
 * polls the condition again.
 */
package com.example.myapplication1

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.license.LicenseGate
import com.example.myapplication1.data.license.LicenseState
import com.example.myapplication1.data.license.LockedOut
import com.example.myapplication1.ui.signin.SignInScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import coil3.SingletonImageLoader
import coil3.annotation.DelicateCoilApi
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The app as MainActivity starts it: the licence gate first, then what it mounts behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {
    /**
     * Runs before the rule is created, so the StandIn server is listening and Coil's singleton
     * loader is cleared before MainActivity launches.
     */
    init {
        StandIn.start()
        // An earlier test's screen may have made Coil's default loader; MainActivity sets its own.
        @OptIn(DelicateCoilApi::class) SingletonImageLoader.reset()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolves a string resource, with any format args, through SettingsStore.text, so assertions
     * compare against the text the nodes show.
     */
    private fun s(id: Int, vararg args: Any) = SettingsStore.text(id, *args)

    /** Waits in real time, idling between looks, for work that runs off the main thread. */
    private fun await(condition: () -> Boolean) {
        // Each round moves the compose clock 200 ms only when autoAdvance is off, because a paused
        // clock would never run pending frames. The limit is 100 rounds with a 200 ms sleep
        // between looks, which bounds the wait at about 20 s.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!rule.mainClock.autoAdvance) rule.mainClock.advanceTimeBy(200)
            if (condition()) return
            Thread.sleep(200)
        }
        throw AssertionError("still waiting after 20 s")
    }

    /**
     * Succeeds once at least one node carries exactly this text.
     */
    private fun waitFor(text: String) = await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the field showing [placeholder] for typing, as OK on it does, and types [text]. */
    private fun type(placeholder: String, text: String) {
        // The field is the clickable node that has a descendant showing the placeholder. Clicking
        // it opens the editor, and the first node that accepts SetText is then taken to be that
        // editor.
        rule.onNode(hasClickAction() and hasAnyDescendant(hasText(placeholder)))
            .performSemanticsAction(SemanticsActions.OnClick)
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
    }

    @Test
    fun theStartShowsTheLockScreenAndRetryChecksAgain() {
        // The gate starts checking when the activity launches. Waiting for any Blocked state first
        // keeps the exact-value assertion from racing the check.
        await { LicenseGate.state.value is LicenseState.Blocked }
        assertEquals(LicenseState.Blocked(LockedOut.Unknown), LicenseGate.state.value)
        waitFor(s(R.string.locked_unknown))
        // Points the gate at an address the test expects nothing to answer on, so the retry below
        // ends Unreachable rather than Unknown.
        LicenseGate.serviceUrl = "http://127.0.0.1:9"
        rule.onNodeWithText(s(R.string.locked_back_to_login)).performClick()
        await { LicenseGate.state.value == LicenseState.Blocked(LockedOut.Unreachable) }
        waitFor(s(R.string.locked_unreachable))
    }

    @Test
    fun signInLeadsToTheAppAndTheRailSwitchesLanes() {
        // Behind the gate: the content MainActivity mounts once the licence is allowed.
        rule.runOnUiThread { rule.activity.setContent { rule.activity.AppContent() } }
        // Fills the server, name and password fields in that order, each found by its placeholder;
        // the server field's placeholder is the literal hint it shows.
        type("http://your-server.com:8080", StandIn.url)
        type(s(R.string.username), "demo")
        type(s(R.string.password), "demo123")
        rule.onNodeWithText(s(R.string.sign_in)).performClick()
        // Sign-in has finished once some playlist reports isComplete. That happens off the main
        // thread, so the test uses await rather than a text wait.
        await { PlaylistStore.playlists.value.any { it.isComplete } }
        // The shell's ticker and carousel never rest, so time moves only when the test moves it.
        rule.mainClock.autoAdvance = false
        await { rule.onAllNodesWithContentDescription(s(R.string.nav_live_tv)).fetchSemanticsNodes().isNotEmpty() }
        // The stand-in offers a newer build first.
        waitFor(s(R.string.update_prompt_later))
        // Dismisses the update prompt with Later. Waiting for its text to vanish keeps the rail
        // clicks from running while the prompt is still shown.
        rule.onNodeWithText(s(R.string.update_prompt_later)).performClick()
        await { rule.onAllNodesWithText(s(R.string.update_prompt_later)).fetchSemanticsNodes().isEmpty() }
        // Each rail entry switches the content: Live TV brings up a channel name, and Movies
        // brings up the all-movies section.
        rule.onNodeWithContentDescription(s(R.string.nav_live_tv)).performClick()
        waitFor("Harbor News 24")
        rule.onNodeWithContentDescription(s(R.string.nav_movies)).performClick()
        waitFor(s(R.string.section_all_movies))
    }

    @Test
    fun confirmExitAsksBeforeLeaving() {
        // With confirm-exit on, the first Back only shows a toast and leaves the activity running,
        // and the second Back finishes it.
        SettingsStore.setConfirmExit(true)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(s(R.string.press_back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(rule.activity.isFinishing)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(rule.activity.isFinishing)
        // A root activity may only be moved to the back; when it returns, Back asks again.
        val shown = ShadowToast.shownToastCount()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(shown + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun theNameAndPasswordKeepTheSpaceTypedInsideThem() {
        // Captures what onSignIn receives, so the final assertion reads the exact name and
        // password the screen passed on.
        var typed = "" to ""
        rule.runOnUiThread { rule.activity.setContent { SignInScreen(onSignIn = { _, name, password -> typed = name to password }) } }
        type("http://your-server.com:8080", StandIn.url)
        // Types "demo " and then appends "user" in the still-open field, which checks that the
        // trailing space is not lost before more text arrives. The password gets the same
        // treatment, so the expected values are "demo user" and "two words".
        type(s(R.string.username), "demo ")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("user")
        type(s(R.string.password), "two ")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("words")
        rule.onNodeWithText(s(R.string.sign_in)).performClick()
        assertEquals("demo user" to "two words", typed)
    }
}
