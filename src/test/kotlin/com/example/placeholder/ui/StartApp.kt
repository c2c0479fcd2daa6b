package com.example.placeholder.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.placeholder.MainActivity
import com.example.placeholder.TestBackend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (its name keeps it out of `mvn test`): starts the stub,
 * launches MainActivity under Robolectric pointed at it, waits past the splash and prints the
 * visible texts of the first screen, then saves a screenshot to target/first-screen.png where the
 * graphics can draw one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = beforeActivity(app) { TestBackend.reset() }

    @Test
    fun showFirstScreen() {
        app.waitUntil(15_000) { app.onAllNodesWithText("Sign in").fetchSemanticsNodes().isNotEmpty() }
        println("MainActivity against ${TestBackend.stub.baseHost} shows:")
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("  ${it.text}") }
        val file = File(System.getProperty("buildDir") ?: "target", "first-screen.png")
        runCatching {
            val view = app.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("Screenshot: $file") }.onFailure { println("No screenshot: $it") }
    }
}
