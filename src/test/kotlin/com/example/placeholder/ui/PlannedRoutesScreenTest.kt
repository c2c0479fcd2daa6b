/*
 * Drives the Routes tab, route details and the service point editor under Robolectric through
 * MainActivity, signed in by the rule chain. After each change it checks the routes, plans and
 * student points stored in the stub. Long lists are reached by scrolling until a node matches, and
 * route actions are clicked only once their buttons are enabled. Offline and server failure are
 * produced by removing INTERNET from the network capabilities or by pointing the API host at a
 * closed local port.
 */
package com.example.placeholder.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.placeholder.MainActivity
import com.example.placeholder.TestBackend
import com.example.placeholder.data.network.configureAndroidEnvironment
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
import java.net.ServerSocket

/** The Routes tab, route details and the service point editor through MainActivity against the stub, signed in as Omar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class PlannedRoutesScreenTest {
    /**
     * It is not annotated as a rule; it runs only through the chain built from it below.
     */
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = beforeActivity(app) { signedIn() }

    /**
     * A getter, so each use reads the stub's current state.
     */
    private val stub get() = TestBackend.stub.state

    private fun waitFor(text: String, substring: Boolean = false) = app.waitForText(text, substring)

    /** Scrolls the screen's list to [text], waiting until it is there to be found. */
    private fun scrollTo(text: String) = app.waitUntil(10_000) {
        // performScrollToNode throws while no list item matches, and runCatching turns that into
        // another try until 10 s pass.
        runCatching { app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** The button [label] on the card of the stop titled [stop]. */
    private fun stopButton(stop: String, label: String) = app.onNode(hasText(label) and hasAnyAncestor(hasAnyChild(hasText(stop))))

    /** Clicks [node] once it is enabled: route actions wait for the running change to finish. */
    private fun clickWhenEnabled(node: SemanticsNodeInteraction) {
        // assertIsEnabled throws while the node is disabled or missing, so the wait keeps
        // retrying.
        app.waitUntil(10_000) { runCatching { node.assertIsEnabled() }.isSuccess }
        node.performClick()
    }

    private fun openRoutes() {
        waitFor("Routes")
        app.onNodeWithText("Routes").performClick()
        // onNodeWithText matches the whole text by default, so North morning does not also match
        // North morning B.
        waitFor("North morning")
    }

    private fun openRoute(name: String) {
        openRoutes()
        app.onNodeWithText(name).performClick()
        waitFor("Refresh")
    }

    private fun prepare() {
        waitFor("Prepare stops automatically")
        app.onNodeWithText("Prepare stops automatically").performClick()
        // The confirmation text must be on screen before Confirm is clicked.
        app.onNodeWithText("Stops will be prepared", substring = true).assertExists()
        app.onNodeWithText("Confirm").performClick()
        waitFor("Route prepared")
    }

    @Test
    fun routesListShowsBothSectionsAndPreparingMovesRouteToReady() {
        openRoutes()
        // The queue's title and the draft route's badge.
        assertEquals(2, app.onAllNodesWithText("Needs preparation").fetchSemanticsNodes().size)
        scrollTo("Approved routes")
        app.onNodeWithText("North morning B").assertExists()
        app.onNodeWithText("North morning").performClick()
        prepare()
        waitFor("Ready to approve")
        app.onNodeWithText("Back").performClick()
        // After preparation, Ready to approve appears exactly once.
        app.waitUntil(10_000) { app.onAllNodesWithText("Ready to approve").fetchSemanticsNodes().size == 1 }
        // Needs preparation drops from two nodes to one.
        assertEquals(1, app.onAllNodesWithText("Needs preparation").fetchSemanticsNodes().size)
    }

    @Test
    fun movingStopsChangesTheOrderAndApprovalShowsThePublication() {
        openRoute("North morning")
        prepare()
        scrollTo("2. Student service point")
        // stopButton looks for an ancestor with the stop title as a direct child, which is that
        // stop's card. Moving stop 2 down makes it stop 3 and lifts New flat to stop 2.
        clickWhenEnabled(stopButton("2. Student service point", "Move down"))
        scrollTo("3. Student service point")
        app.onNodeWithText("2. New flat").assertExists()
        // In the stub, the first three stops are now the bakery stop, New flat and an unlabeled
        // stop.
        assertEquals(listOf("Next to the bakery", "New flat", null), stub.routes.getValue("pr-north-am").stops.take(3).map { it.label })

        // The new stop is ordered by hand, so the route can be approved as it stands.
        clickWhenEnabled(stopButton("2. New flat", "Move up"))
        // New flat is now first.
        scrollTo("1. New flat")
        scrollTo("Approve route")
        clickWhenEnabled(app.onNodeWithText("Approve route"))
        app.onNodeWithText("Confirm").performClick()
        scrollTo("Route approved")
        app.onNodeWithText("the plan was published", substring = true).assertExists()
        // Approval sets the stub's plan-north plan to Published.
        assertEquals("Published", stub.plans.getValue("plan-north").status)
        app.onNodeWithText("Today's runs").performClick()
        waitFor("Today")
        app.onNode(hasText("Today") and isSelected()).assertExists()
    }

    @Test
    fun offlineDisablesRouteChanges() {
        openRoute("North morning")
        waitFor("Prepare stops automatically")
        val connectivity = app.activity.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // The capabilities have no INTERNET.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
        waitFor("Offline — saved route data remains visible; changes are disabled.")
        // The prepare button stays visible but disabled.
        app.onNodeWithText("Prepare stops automatically").assertIsNotEnabled()
    }

    @Test
    fun failedRefreshShowsTheSavedListWithItsLocalTime() {
        openRoutes()
        val closedPort = ServerSocket(0).use { it.localPort }
        configureAndroidEnvironment("production", "https://api.example-app.example:$closedPort/")
        // Back on the tab, the saved list is shown while the fetch fails.
        app.onNodeWithText("Today").performClick()
        // Leaving Routes and opening it again starts a new fetch, which the closed port makes
        // fail.
        app.onNodeWithText("Routes").performClick()
        waitFor("Saved list", substring = true)
        val notice = app.onNodeWithText("Saved list", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        // The notice must end with an HH:mm time, two digits each, such as last updated 07:05.
        assertTrue(notice, Regex("Saved list · last updated \\d\\d:\\d\\d").matches(notice))
    }

    @Test
    fun servicePointCorrectionIsSaved() {
        openRoute("North afternoon")
        scrollTo("Lina Haddad")
        app.onNodeWithText("Lina Haddad").performClick()
        // Without a Maps key the picker says so; the current point's coordinates are still typed in.
        waitFor("تعذر تحميل خرائط Google")
        // Only the wrong coordinate is marked.
        val latitude = app.onNode(hasSetTextAction() and hasText("Latitude"))
        // 95 is outside latitude's ±90 range.
        latitude.performTextReplacement("95")
        latitude.assert(hasText("Check the entered value"))
        // The valid longitude is not marked.
        app.onNode(hasSetTextAction() and hasText("Longitude")).assert(!hasText("Check the entered value"))
        latitude.performTextReplacement("33.5301")
        scrollTo("Save")
        app.onNodeWithText("Save").performClick()
        waitFor("Point saved")
        app.onNodeWithText("Approved routes were reopened and need approval again.").assertExists()
        // Exactly one of the student's points is Confirmed after the save.
        val current = stub.students.getValue("s-101").points.single { it.status == "Confirmed" }
        assertEquals(33.5301, current.latitude, 1e-9)
        // Longitude keeps the current value, which the editor filled in and the test never
        // changed.
        assertEquals(36.2803, current.longitude, 1e-9)
    }
}
