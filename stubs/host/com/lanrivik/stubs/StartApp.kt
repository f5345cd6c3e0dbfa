// The start: Robolectric stands in for an Android device here. It starts the stand-in server, launches
// LanriVikApp + MainActivity, prints the texts of the first screen and saves a screenshot of it.
// Run it with the README's start command; the ordinary test run leaves it out (no *Test name).
package com.lanrivik.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.lanrivik.android.BuildConfig
import com.lanrivik.android.MainActivity
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val outDir = File(System.getProperty("lanrivik.outDir", "target"))
    private val server = StubServer(URI(BuildConfig.SUPABASE_URL).port, BuildConfig.SUPABASE_ANON_KEY, File(outDir, "outbox.txt"))
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // The stand-in starts empty, so a session stored by an earlier run names no user of it.
            Preferences.userRoot().let { root -> root.childrenNames().forEach { root.node(it).removeNode() }; root.clear() }
            server.start()
        }
        override fun after() = server.stop()
    }).around(compose)

    @Test
    fun start() {
        // The view model answers from background threads; let the main looper's clock move until the
        // first screen has settled (the sign-in screen offers «Далее»).
        repeat(300) {
            if (compose.onAllNodes(hasText("Далее")).fetchSemanticsNodes().isNotEmpty()) return@repeat
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        compose.waitForIdle()
        val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            }
        println("== The screen shows ==")
        texts.filter { it.isNotBlank() }.forEach { println(it) }
        val file = File(outDir, "start-screen.png")
        file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${file.absolutePath} ==")
    }
}
