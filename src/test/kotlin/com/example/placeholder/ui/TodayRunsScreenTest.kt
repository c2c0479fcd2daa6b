package com.example.placeholder.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.placeholder.MainActivity
import com.example.placeholder.TestBackend
import com.example.placeholder.viewmodel.PM
import com.example.placeholder.viewmodel.signedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The today tab through MainActivity against the stub, Omar signed in before the activity starts:
 * North afternoon (inside its start window), North morning B (4 h later) and the completed
 * exceptional Early dismissal.
 */
@RunWith(RobolectricTestRunner::class)
// Not wider than 320dp: Robolectric's window measuring never settles for a platform-width dialog
// holding a text field on a wider screen (robolectric/robolectric#8460), as the reason dialog is.
@Config(qualifiers = "w320dp-h900dp")
class TodayRunsScreenTest {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = beforeActivity(app) { signedIn() }

    private fun waitFor(text: String, substring: Boolean = false) = app.waitForText(text, substring)

    private fun inDialog(text: String) = app.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun run(id: String) = TestBackend.stub.state.runs.getValue(id)

    /** The list's [label] buttons in list order: North afternoon, North morning B, then the completed run. */
    private fun cardButton(label: String, index: Int) = app.onAllNodesWithText(label)[index]

    @Test
    fun listShowsSeededRunsAndRouteScreenListsStopsInOrder() {
        waitFor("North afternoon")
        app.onNodeWithText("North morning B").assertExists()
        app.onNode(hasScrollAction()).performScrollToNode(hasText("Early dismissal"))
        app.onNodeWithText("Exceptional").assertExists()
        app.onNodeWithText("Completed").assertExists()

        cardButton("Route", 0).performClick()
        waitFor("Mosque square", substring = true)
        // With no Maps API key the map area says so; the stops follow in sequence with their students.
        app.onNodeWithText("تعذر تحميل خرائط Google").assertExists()
        val tops = listOf("مدرسة النور", "Mosque square", "Student service point", "Next to the bakery")
            .map { app.onNodeWithText(it, substring = true).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        app.onNodeWithText("Maya Nasser", substring = true).assertExists()
    }

    @Test
    fun startInsideWindowOpensActiveRun() {
        waitFor("North afternoon")
        cardButton("Start run", 0).performClick()
        waitFor("Start this run?")
        waitFor("Lina Haddad", substring = true)
        app.onAllNodesWithText("Start reason").assertCountEquals(0)
        inDialog("Start run").performClick()
        waitFor("Waiting (", substring = true)
        assertEquals("Active", run(PM).status)
    }

    @Test
    fun startOutsideWindowNeedsReasonThenStarts() {
        waitFor("North morning B")
        cardButton("Start run", 1).performClick()
        waitFor("a reason is required", substring = true)
        inDialog("Start run").assertIsNotEnabled()
        app.onNode(hasSetTextAction() and hasText("Start reason")).performTextInput("School trip leaves early")
        inDialog("Start run").assertIsEnabled().performClick()
        waitFor("Waiting (", substring = true)
        assertEquals("Active", run("run-north-b").status)
        assertEquals("School trip leaves early", run("run-north-b").startReason)
    }

    @Test
    fun offlineShowsTheCachedListWithItsTime() {
        waitFor("North afternoon")
        app.onNodeWithText("Last updated", substring = true).assertExists()
        val connectivity = app.activity.getSystemService(ConnectivityManager::class.java)
        val offline = ShadowNetworkCapabilities.newInstance()
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, offline)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, offline) }
        // A fresh today tab while offline reads the list saved by the load above.
        app.onNodeWithText("Settings").performClick()
        app.onNodeWithText("Today").performClick()
        waitFor("Saved runs (offline) · last updated", substring = true)
        app.onNodeWithText("North afternoon").assertExists()
        assertTrue(app.onAllNodesWithText("Could not", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
