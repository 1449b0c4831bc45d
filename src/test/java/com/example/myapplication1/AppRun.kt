package com.example.myapplication1

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.example.myapplication1.data.license.LicenseGate
import com.example.myapplication1.data.license.LicenseState
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, as README says: `mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false`.
 * The stand-ins from stubs/ are started first; MainActivity runs under Robolectric until the
 * licence check has answered, then its window is written to target/app-window.png and the texts
 * on screen are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class AppRun {
    init {
        StandIn.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        rule.waitUntil(20_000) { LicenseGate.state.value != LicenseState.Checking }
        rule.waitForIdle()
        val image = rule.onRoot().captureToImage().asAndroidBitmap()
        File("target").mkdirs()
        File("target/app-window.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Licence: ${LicenseGate.state.value}")
        println("On screen:")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        println("Window written to target/app-window.png")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap(::texts)
}
