/*
 * Exercises SettingsRoute end to end against the panel that StandIn.start() serves: general
 * settings, adding, editing and deleting playlists, group hiding and Xtream parameters. Before
 * each test the stores are bound with no credentials and the route is composed with autoFocus and
 * a SideNavHandoff the test keeps, so back can be triggered directly. click scrolls to a label and
 * fires a click or long click by semantics action, type replaces a text field and sends the IME
 * action, and waitFor polls for a substring. Outcomes are read from the stores, often after
 * binding them again so only persisted values count.
 */
package com.example.myapplication1.ui.settings

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.R
import com.example.myapplication1.StandIn
import com.example.myapplication1.data.AppLanguage
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.Catalogs
import com.example.myapplication1.data.OutputFormat
import com.example.myapplication1.data.PlaylistSorting
import com.example.myapplication1.data.PlaylistStore
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.data.xtream.XtreamCredentials
import com.example.myapplication1.ui.components.SideNavHandoff
import com.example.myapplication1.ui.theme.MoodTvTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings screen as the shell mounts it, against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class SettingsRouteTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own start() call and host.
     */
    private val host = StandIn.start()
    /**
     * Held so a test can call handoff.onBack after the route has set it.
     */
    private val handoff = SideNavHandoff()

    @Before
    fun bind() {
        SettingsStore.bind(app)
        PlaylistStore.bind(app, XtreamCredentials.Empty, null)
        rule.setContent { MoodTvTheme { SettingsRoute(autoFocus = true, handoff = handoff) } }
    }

    /**
     * The args go to getString as format arguments, e.g. s(R.string.groups_hidden, 1).
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Clicks the clickable node showing [text], scrolling the page's list to it first. */
    private fun click(text: String, long: Boolean = false) {
        rule.waitUntil(5_000) {
            runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }
            rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        val node = rule.onAllNodes(hasText(text) and hasClickAction()).onLast()
        // A semantics action needs no touch position, so a long click reaches the handler without
        // a timed press.
        node.performSemanticsAction(if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun type(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        // Each value is followed by the IME action, which these tests rely on to commit the field
        // before the next click.
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForIdle()
    }

    /**
     * Like click's wait but with substring matching, for messages that carry extra text; it throws
     * after 10 000 ms.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun eachGeneralSettingIsKept() {
        // Each of the six rows is clicked once; the asserts below expect the toggles to end as
        // true, true, false, false, the output as MpegTs and the sorting as ByAdded.
        for (row in listOf(R.string.settings_start_on_wake, R.string.settings_last_channel_on_start, R.string.settings_confirm_exit,
            R.string.settings_confirm_playback_exit, R.string.output_format, R.string.settings_playlist_sorting)) click(s(row))
        click(s(R.string.settings_user_agent)); type("MoodTest/1")
        click(s(R.string.settings_language)); click(AppLanguage.Arabic.label)
        // Formatted with "", so only the fixed part of the message is searched for.
        click(s(R.string.settings_back_up)); waitFor(s(R.string.settings_backed_up, ""))
        // Restoring the backup undoes a change made after it.
        click(s(R.string.settings_start_on_wake))
        // After restore, autoStartOnWake is expected back at its backed-up value, not the one the
        // extra click set.
        click(s(R.string.settings_restore)); waitFor(s(R.string.settings_restored))
        // Binding both stores again reads from storage, so the asserts see what was saved, not
        // only what the screen held.
        SettingsStore.bind(app)
        PlaylistStore.bind(app, XtreamCredentials.Empty, null)
        with(SettingsStore.settings.value) {
            assertEquals(listOf(true, true, false, false), listOf(autoStartOnWake, lastChannelOnStart, confirmExit, confirmPlaybackExit))
            assertEquals(Triple(OutputFormat.MpegTs, "MoodTest/1", AppLanguage.Arabic), Triple(outputFormat, userAgent, language))
        }
        // Sorting is read from PlaylistStore, not from the settings object.
        assertEquals(PlaylistSorting.ByAdded, PlaylistStore.sorting.value)
        // The stand-in's distributor offers version 1.0.27.
        click(s(R.string.settings_check_update)); waitFor(s(R.string.update_prompt_body, "1.0.27"))
    }

    @Test
    fun aPlaylistIsAddedBySigningInToThePanel() {
        click(s(R.string.settings_playlists)); click(s(R.string.settings_add_playlist))
        // Each field row is clicked to open it, then filled and committed with type; the first
        // pass uses the wrong password "nope".
        for ((field, value) in listOf(R.string.playlist_name to "Home", R.string.server_address to host,
            R.string.username to "demo", R.string.password to "nope")) { click(s(field)); type(value) }
        // A refused sign-in must add nothing, so the list is still empty.
        click(s(R.string.settings_add_playlist)); waitFor(s(R.string.wrong_credentials))
        assertEquals(0, PlaylistStore.playlists.value.size)
        // Only the password is retyped; the other fields keep their values for the second attempt.
        click(s(R.string.password)); type("demo123")
        click(s(R.string.settings_add_playlist)); waitFor(s(R.string.playlist_added))
        // The playlist keeps the typed name and the host that start() returned.
        assertEquals(listOf("Home" to host), PlaylistStore.playlists.value.map { it.name to it.host })
    }

    @Test
    fun aPlaylistIsRenamedSwitchedUpdatedAndDeleted() {
        // The id is kept because the name changes below and the playlist is looked up by id at the
        // end.
        val id = PlaylistStore.add("Stand-in", host, "demo", "demo123").id
        click(s(R.string.settings_playlists)); click("Stand-in")
        click(s(R.string.playlist_name)); type("Renamed")
        // enable_playlist toggles: the first click leaves no active playlist, and the second
        // restores it under the new name.
        click(s(R.string.enable_playlist))
        assertTrue(PlaylistStore.active.isEmpty())
        click(s(R.string.enable_playlist))
        assertEquals("Renamed", PlaylistStore.active.single().name)
        click(s(R.string.update_playlist)); waitFor(s(R.string.updated_just_now))
        // Delete asks first; the playlist is gone only after Yes.
        click(s(R.string.delete_playlist)); click(s(R.string.action_yes))
        assertEquals(null, PlaylistStore.byId(id))
        // With no playlists left, the page offers adding one again.
        waitFor(s(R.string.settings_add_playlist))
    }

    @Test
    fun groupsHideAndMoveAndTheCatalogFollows() {
        val id = PlaylistStore.add("Stand-in", host, "demo", "demo123").id
        click(s(R.string.settings_playlists)); click("Stand-in"); click(s(R.string.section_live_tv))
        // A click hides Sports; the long click on Kids and then the click on News leave Kids ahead
        // of News in the catalog.
        click("Sports")
        click("Kids", long = true); click("News")
        val live = runBlocking { Catalogs.getService().catalog(CatalogSection.LiveTv, Catalogs.SUBSCRIBER) }
        assertEquals(listOf("Kids", "News"), live.categories.map { it.title })
        // Back leaves the groups for the playlist page.
        assertTrue(rule.runOnIdle { handoff.onBack!!() })
        waitFor(s(R.string.groups_hidden, 1))
        // Hidden groups are stored by id, and Sports is stored as live-2 here.
        assertEquals(setOf("live-2"), PlaylistStore.byId(id)!!.hiddenGroups)
    }

    @Test
    fun xtreamParametersAreCheckedWithThePanelAndKeepThePlaylistsSettings() {
        val id = PlaylistStore.add("Stand-in", host, "demo", "demo123").id
        // Preset values the parameters page must keep: one hidden group and a 6-hour update
        // interval.
        PlaylistStore.update(PlaylistStore.byId(id)!!.copy(hiddenGroups = setOf("live-2"), updateIntervalHours = 6))
        click(s(R.string.settings_playlists)); click("Stand-in"); click(s(R.string.xtream_parameters))
        click(s(R.string.password)); type("nope")
        // Apply checks the new credentials with the panel, and a refusal writes nothing.
        click(s(R.string.apply_changes)); waitFor(s(R.string.wrong_credentials))
        assertEquals("demo123", PlaylistStore.byId(id)!!.password)
        // The output format is changed here and is expected to be MpegTs once applied.
        click(s(R.string.output_format))
        click(s(R.string.password)); type("demo123")
        click(s(R.string.apply_changes))
        // The test waits for the expiry to be set, which shows the accepted parameters have been
        // stored.
        rule.waitUntil(10_000) { PlaylistStore.byId(id)!!.expiresAtSeconds != null }
        with(PlaylistStore.byId(id)!!) {
            // The name, hidden groups and interval survive the update, while the new output format
            // is saved.
            assertEquals(listOf("Stand-in", setOf("live-2"), 6, OutputFormat.MpegTs), listOf(name, hiddenGroups, updateIntervalHours, outputFormat))
        }
    }
}
