/*
 * Tests parental controls and the app lock through their screens and through ParentalControls
 * directly. Before each test the settings and playlist stores are bound with no credentials, and
 * ParentalControls is reset and bound again, so PIN, locks and lockout counters start empty. click
 * scrolls the page's list to a labelled clickable node, fires its click action and waits for idle;
 * enterPin replaces the PIN field's text and presses the enter button. With no stored PIN, the
 * tests expect the prompts to refuse, the lockout never to count and the app lock never to engage.
 */
package com.example.myapplication1.ui.settings

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.R
import com.example.myapplication1.StandIn
import com.example.myapplication1.data.AppLock
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.Hash
import com.example.myapplication1.data.ParentalControls
import com.example.myapplication1.data.ParentalGate
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SecretBox
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.Verdict
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.ui.theme.MoodTvTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Parental controls and the app lock. data/Hash.kt's algorithm names are blank in the source, so
 * no PIN can ever be stored: these tests pin down what a user gets because of that.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class ParentalTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun bind() {
        SettingsStore.bind(app)
        PlaylistStore.bind(app, XtreamCredentials.Empty, null)
        // The reset comes before bind, so the bound state does not carry over from an earlier test
        // in the same process.
        ParentalControls.resetForTest()
        ParentalControls.bind(app)
    }

    private fun show(content: @Composable () -> Unit) = rule.setContent { MoodTvTheme { content() } }

    private fun s(id: Int) = app.getString(id)

    /**
     * Without substring, hasText needs a node's whole text to equal the argument, so a longer
     * message that merely contains it does not count.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) {
        rule.waitUntil(10_000) {
            // performScrollToNode throws while the target is not yet in the list or there is not
            // exactly one scrollable node; runCatching swallows that so polling continues.
            runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }
            rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        // When several clickable nodes carry the label, the last in the tree is clicked, and
        // through its semantics action rather than a touch.
        rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun enterPin(pin: String) {
        // Replacing rather than appending clears whatever an earlier enterPin left in the field.
        rule.onNode(hasSetTextAction()).performTextReplacement(pin)
        click(s(R.string.parental_action_enter))
    }

    @Test
    fun settingAPinChecksItsFormAndTheRepeatThenFailsInTheBlankHash() {
        show { SettingsRoute() }
        click(s(R.string.parental_title)); click(s(R.string.parental_set_pin))
        // Two digits are not well formed, so the malformed message shows.
        enterPin("12")
        assertTrue(shown(s(R.string.parental_pin_malformed)))
        // A well-formed first entry moves on to asking for the repeat.
        enterPin("1234")
        assertTrue(shown(s(R.string.parental_confirm_pin)))
        // A different repeat is refused with the mismatch message.
        enterPin("5678")
        assertTrue(shown(s(R.string.parental_pin_mismatch)))
        // The matching repeat reaches Hash.of, which asks for an algorithm named "": it throws,
        // and on a device the app closes. Nothing is stored.
        assertNotNull(runCatching { enterPin("1234") }.exceptionOrNull())
        assertFalse(ParentalControls.state.value.hasPin)
    }

    @Test
    fun theCategoryPageListsThePanelsGroupsAndLocksOne() {
        // Adding the line gives the category page the panel's groups to list: News, Sports and
        // Kids.
        PlaylistStore.add("Stand-in", StandIn.start(), "demo", "demo123")
        show { ParentalCategoriesPage(remember { FocusRequester() }) }
        click("Kids")
        // The lock is looked up by the key "kids" while the row shows "Kids".
        assertTrue(ParentalControls.isCategoryLocked("kids"))
        assertTrue(shown("News") && shown("Sports"))
        // Locked groups leave the catalog only while the control is on, which needs a PIN.
        val live = runBlocking { Catalogs.getService().catalog(CatalogSection.LiveTv, Catalogs.SUBSCRIBER) }
        // All three groups, Kids included, still come back, in the panel's order.
        assertEquals(listOf("News", "Sports", "Kids"), live.categories.map { it.title })
    }

    @Test
    fun theParentalPromptRefusesWithoutAStoredPinAndCancelDropsTheAction() {
        var released = false
        // The action is held in ParentalGate.pending; released records whether it ever ran.
        ParentalGate.ask { released = true }
        show { ParentalPrompt() }
        enterPin("1234")
        // With nothing stored, even a well-formed PIN gets the wrong-PIN message.
        assertTrue(shown(s(R.string.parental_pin_wrong_short)))
        click(s(R.string.action_cancel))
        // Cancel must neither run the held action nor leave the prompt open.
        assertFalse(released || shown(s(R.string.parental_enter_to_watch)))
        assertNull(ParentalGate.pending.value)
    }

    @Test
    fun theAppLockCannotArmWithoutAPin() {
        show { AppLockPrompt(onLeave = {}) }
        ParentalControls.setAppLock(true)
        AppLock.arm()
        // Lets any recomposition caused by arm settle before locked and the screen are read.
        rule.waitForIdle()
        assertFalse(AppLock.locked.value || shown(s(R.string.parental_app_lock_title)))
    }

    @Test
    fun pinRules() {
        // Only four to eight digits pass: 3 and 9 digits fail, a letter fails, and 4 and 8 digits
        // pass.
        assertEquals(listOf(false, false, false, true, true), listOf("123", "123456789", "12a4", "1234", "12345678").map(ParentalControls::isWellFormed))
        // A malformed PIN makes setPin return null and makes changePin report Malformed.
        assertNull(ParentalControls.setPin("12"))
        assertEquals(Verdict.Malformed, ParentalControls.changePin("1234", "12"))
        // No PIN: every entry is NoPin and nothing counts toward the lockout.
        repeat(ParentalControls.MAX_ATTEMPTS + 1) { assertEquals(Verdict.NoPin, ParentalControls.verify("0000")) }
        // A lockout time of 0 and zero failures after MAX_ATTEMPTS + 1 tries show that no try was
        // counted.
        assertEquals(0L to 0, ParentalControls.state.value.let { it.lockedOutUntilMs to it.failedAttempts })
        // Recovery reset also answers NoPin when nothing is stored.
        assertEquals(Verdict.NoPin, ParentalControls.resetWithRecovery("ABCDEFGHJK"))
        // The hidden hash: minting throws, and a stored record never reads as a hash (the blank
        // separator splits nothing), so a saved PIN would be dropped as absent on the next start.
        assertTrue(runCatching { Hash.of("1234") }.isFailure)
        assertFalse(Hash.looksValid("PBKDF2WithHmacSHA256\$100000\$00ff\$00ff"))
        // The sealed record is written straight into the mood_parental preferences under the pin
        // key. commit writes synchronously, so the record is on disk before bind reads it.
        app.getSharedPreferences("mood_parental", 0).edit().putString("pin", SecretBox.seal("PBKDF2WithHmacSHA256\$100000\$00ff\$00ff")).commit()
        ParentalControls.bind(app)
        assertFalse(ParentalControls.state.value.hasPin)
    }
}
