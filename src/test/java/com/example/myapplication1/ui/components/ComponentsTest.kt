/*
 * Tests the shared TV components one at a time inside MoodTvTheme: PosterRow, CategoryNav,
 * SortButton with SortOrder.applyTo, and HeroCarousel. D-pad presses go through the press
 * extension. Timed behaviour is checked by advancing the test's main clock rather than waiting in
 * real time. The carousel tests turn autoAdvance off, so only explicit advanceTimeBy calls move
 * the carousel's timer.
 */
package com.example.myapplication1.ui.components

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.data.CatalogSection
import com.example.myapplication1.data.HeroItem
import com.example.myapplication1.data.MediaItem
import com.example.myapplication1.ui.theme.MoodTvTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * performKeyInput and pressKey are experimental test APIs, so the whole class opts in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    @get:Rule val rule = createComposeRule()

    /**
     * addedSeconds is the field the Newest order check below depends on.
     */
    private fun item(id: String, title: String, added: Long) = MediaItem(id, title, "", addedSeconds = added)

    /**
     * Sends one key down and up through the test's key injection. The key reaches whichever
     * component holds focus, so callers first place focus where needed.
     */
    private fun SemanticsNodeInteraction.press(key: Key) = performKeyInput { pressKey(key) }

    @Test
    fun posterRowCallsBackTheFocusedItemsClickAndLongClick() {
        val clicked = mutableListOf<String>()
        val held = mutableListOf<String>()
        // Requesting this once the UI is idle gives Alpha focus, so key presses start from the
        // first poster.
        val first = FocusRequester()
        rule.setContent {
            MoodTvTheme {
                PosterRow(
                    title = "Row",
                    items = listOf(item("a", "Alpha", 1), item("b", "Beta", 2)),
                    onItemClick = { clicked += it.id },
                    firstItemFocusRequester = first,
                    onItemLongClick = { held += it.id },
                )
            }
        }
        rule.runOnIdle { first.requestFocus() }
        // Right moves focus to Beta and Center clicks it, so only b lands in clicked. The long
        // press reaches Alpha by touch, so only a lands in held.
        rule.onNodeWithText("Alpha").press(Key.DirectionRight)
        rule.onNodeWithText("Beta").press(Key.DirectionCenter)
        rule.onNodeWithText("Alpha").performTouchInput { longClick() }
        rule.runOnIdle {
            assertEquals(listOf("b"), clicked)
            assertEquals(listOf("a"), held)
        }
    }

    @Test
    fun categoryNavSelectsTheGroupFocusRestsOn() {
        var selected: String? = "news"
        val categories = listOf(CatalogCategory("news", "News", emptyList()), CatalogCategory("sport", "Sport", emptyList()))
        // Only news has a requester, so takeFocus can place focus on it at start. The map is keyed
        // by String? to match selected.
        val requesters = mapOf<String?, FocusRequester>("news" to FocusRequester())
        rule.setContent {
            MoodTvTheme {
                CategoryNav(
                    allLabel = "All",
                    categories = categories,
                    selected = selected,
                    onSelect = { selected = it },
                    itemFocusRequesters = requesters,
                    takeFocus = true,
                )
            }
        }
        rule.waitForIdle()
        // Down moves focus from News to Sport. The 500 ms advance lets the focused group become
        // selected through onSelect.
        rule.onNodeWithText("News").press(Key.DirectionDown)
        rule.mainClock.advanceTimeBy(500)
        rule.runOnIdle { assertEquals("sport", selected) }
    }

    @Test
    fun sortMenuAppliesEachOrder() {
        var order = SortOrder.Default
        rule.setContent { MoodTvTheme { SortButton(order = order, onOrderChange = { order = it }) } }
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        // Item 1 is beta: added 5, year 2001, rating 9.0. Item 2 is Alpha: added 9, year 1999,
        // rating 2.0. So NameAsc puts Alpha first, Newest puts the larger addedSeconds first, Year
        // and TopRated put item 1 first, and Default keeps list order.
        val items = listOf(item("1", "beta", 5).copy(year = 2001, rating = 9.0), item("2", "Alpha", 9).copy(year = 1999, rating = 2.0))
        val expected = mapOf(
            SortOrder.NameAsc to listOf("2", "1"), SortOrder.NameDesc to listOf("1", "2"), SortOrder.Newest to listOf("2", "1"),
            SortOrder.Year to listOf("1", "2"), SortOrder.TopRated to listOf("1", "2"), SortOrder.Default to listOf("1", "2"),
        )
        // Each pass opens the menu by its content description and picks an order by its label
        // string. It then checks both the reported order and how that order sorts the two items.
        for ((wanted, ids) in expected) {
            rule.onNodeWithContentDescription(context.getString(com.example.myapplication1.R.string.sort)).performClick()
            rule.onNodeWithText(context.getString(wanted.label)).performClick()
            rule.runOnIdle { assertEquals(wanted, order) }
            assertEquals(ids, order.applyTo(items).map { it.id })
        }
    }

    @Test
    fun heroCarouselAdvancesAndItsButtonsCallBack() {
        // The third argument, ONE or TWO, is the text the checks look for, so each page can be
        // told apart.
        val heroes = listOf("One", "Two").map { HeroItem(it, "New", it.uppercase(), "", "", emptyList(), CatalogSection.Movies) }
        val played = mutableListOf<String>()
        val listed = mutableListOf<String>()
        // With autoAdvance off, the clock moves only on advanceTimeBy, so the carousel's timer
        // fires only when the test advances it.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            MoodTvTheme { HeroCarousel(items = heroes, onPlay = { played += it.id }, onAddToList = { listed += it.id }) }
        }
        rule.mainClock.advanceTimeBy(100)
        rule.onAllNodesWithText("ONE").onFirst().assertIsDisplayed()
        // After 8 000 ms the second page shows, and no node with ONE is left.
        rule.mainClock.advanceTimeBy(8_000)
        rule.onAllNodesWithText("TWO").onFirst().assertIsDisplayed()
        rule.onAllNodesWithText("ONE").assertCountEquals(0)
        // Play and My List act on the page currently shown, so both callbacks receive Two.
        rule.onNodeWithText("Play").performClick()
        rule.onNodeWithText("My List").performClick()
        rule.mainClock.advanceTimeBy(100)
        assertEquals(listOf("Two"), played)
        assertEquals(listOf("Two"), listed)
    }

    @Test
    fun heroCarouselOnALaterPageTakesAShorterList() {
        val heroes = listOf("One", "Two").map { HeroItem(it, "New", it.uppercase(), "", "", emptyList(), CatalogSection.Movies) }
        // The list is state, so shrinking it recomposes HeroCarousel with fewer items.
        val shown = mutableStateOf(heroes)
        rule.mainClock.autoAdvance = false
        rule.setContent { MoodTvTheme { HeroCarousel(items = shown.value) } }
        rule.mainClock.advanceTimeBy(8_000)
        rule.onAllNodesWithText("TWO").onFirst().assertIsDisplayed()
        // The page fading out is past the end of the new list.
        Snapshot.withMutableSnapshot { shown.value = heroes.take(1) }
        rule.mainClock.advanceTimeBy(1_000)
        // ONE, the only item left, is shown again after 1 000 ms.
        rule.onAllNodesWithText("ONE").onFirst().assertIsDisplayed()
    }
}
