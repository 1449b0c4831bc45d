/*
 * Checks a clickable TV Surface under Robolectric with native graphics: it draws its unfocused
 * colours, switches to its focused colours once focused, and counts clicks and long clicks from
 * both the D-pad centre key and touch. Colours are checked twice, from the centre pixel of a
 * screenshot for the container and from LocalContentColor captured inside the content.
 */
package androidx.tv.material3

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.click
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SurfaceTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun focusedSurfaceShowsFocusedColoursAndClicks() {
        var clicks = 0
        var longClicks = 0
        // Set each time the content composes, so it holds the content colour of the latest
        // composition.
        var ink = Color.Unspecified
        val focus = FocusRequester()
        rule.setContent {
            MaterialTheme {
                Surface(
                    onClick = { clicks++ },
                    onLongClick = { longClicks++ },
                    modifier = Modifier.size(40.dp).focusRequester(focus).testTag("s"),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.Blue, contentColor = Color.White,
                        focusedContainerColor = Color.Red, focusedContentColor = Color.Green,
                    ),
                ) { ink = LocalContentColor.current }
            }
        }
        val node = rule.onNodeWithTag("s")
        // Samples the middle pixel of the captured node, where the container colour shows because
        // the content draws nothing.
        fun centre() = node.captureToImage().asAndroidBitmap().let { it.getPixel(it.width / 2, it.height / 2) }

        assertEquals(android.graphics.Color.BLUE, centre())
        assertEquals(Color.White, ink)
        rule.runOnIdle { focus.requestFocus() }
        node.assertIsFocused()
        // Lets the focus change recompose before the colours are sampled again.
        rule.waitForIdle()
        assertEquals(android.graphics.Color.RED, centre())
        assertEquals(Color.Green, ink)

        // A short press of centre counts as one click and no long click.
        node.performKeyInput { pressKey(Key.DirectionCenter) }
        rule.runOnIdle { assertEquals(1 to 0, clicks to longClicks) }
        // Holding centre for one second of the test clock before release counts as a long click
        // and not as a further click.
        node.performKeyInput { keyDown(Key.DirectionCenter) }
        rule.mainClock.advanceTimeBy(1_000)
        node.performKeyInput { keyUp(Key.DirectionCenter) }
        rule.runOnIdle { assertEquals(1 to 1, clicks to longClicks) }

        // One touch click and one touch long click each add one, giving two of each.
        node.performTouchInput { click() }
        node.performTouchInput { longClick() }
        rule.runOnIdle { assertEquals(2 to 2, clicks to longClicks) }
    }
}
