/*
 * Drives MainActivity under Robolectric against the stub backend to check push handling and the
 * start-up version check. Pushes are built as FCM RemoteMessage data maps and handed straight to a
 * freshly created SupervisorFirebaseMessagingService, so the app's own service runs without any
 * messaging connection. Each test sets up the stub first and then launches the activity through
 * start, which keeps the scenario so close can shut it afterwards; a test that relaunches closes
 * the earlier scenario itself. Backend effects are checked by reading the stub's recorded state.
 */
package com.example.placeholder.ui

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.placeholder.MainActivity
import com.example.placeholder.TestBackend
import com.example.placeholder.notifications.SupervisorFirebaseMessagingService
import com.example.placeholder.viewmodel.PM
import com.example.placeholder.viewmodel.await
import com.example.placeholder.viewmodel.signedIn
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Absence
import stubs.obj

/** FCM's side (messages, registration) handed to the app's own service, and the version check at start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h900dp")
class PushAndUpdatesTest {
    /**
     * An empty compose rule launches no activity, so each test can prepare the stub (sign-in,
     * version list) before start picks the intent to launch with.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Holds only the latest launch, so a test that launches twice must close the first scenario
     * before the second start.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        // Null when a test ends before start ran.
        scenario?.close()
    }

    /**
     * The default intent names MainActivity directly; tests also pass a notification's saved
     * intent or a browsable VIEW link.
     */
    private fun start(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitForText(text, substring)

    /**
     * Robolectric builds and creates a new service for every call, so onCreate has run before a
     * message or token reaches it.
     */
    private fun service() = Robolectric.buildService(SupervisorFirebaseMessagingService::class.java).create().get()

    /**
     * The pairs become the data payload of one RemoteMessage with no notification part, so
     * anything the app shows comes from its handling of these data keys.
     */
    private fun push(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m-1").setData(mapOf(*data)).build())

    @Test
    fun absencePushAndHubUpdateReachTheOpenRunOnToday() {
        val stub = signedIn()
        start()
        waitFor("North afternoon")
        compose.onAllNodesWithText("Start run")[0].performClick()
        waitFor("Lina Haddad", substring = true)
        // Recorded without the hub, so only the push can tell the open run.
        val today = stub.state.today
        // The map key joins student, service date and scope with bars.
        stub.state.absences["s-101|$today|FromSchool"] = Absence("s-101", today, "FromSchool", null, Instant.now())
        // The keys describe an absence created for the open run, so the absence text awaited next
        // can only appear through the service's handling of this push.
        push(
            "type" to "student_transport_absence_changed", "transportRunId" to PM, "studentId" to "s-101",
            "serviceDate" to today, "scope" to "FromSchool", "action" to "Created", "isActive" to "true",
            "deepLink" to "sampleco-supervisor://runs/$PM",
        )
        waitFor("Lina Haddad — absent from school", substring = true)
        // The hub subscription starts asynchronously after the run opens; waiting for a subscriber
        // keeps the next change from being sent before anyone listens.
        await(what = "hub subscriber", read = { stub.hub.subscriberCount(PM) }) { it > 0 }
        // Unlike the absence written above, setAbsence goes through the stub's hub, so the second
        // student's line checks live hub updates.
        stub.setAbsence("s-102", "FromSchool")
        waitFor("Karim Saleh — absent from school", substring = true)
    }

    @Test
    fun runLinkFromANotificationOrAnotherAppOpensThatRun() {
        signedIn()
        // With a title and body the service posts a notification; single() below fails unless
        // exactly one was posted.
        push("title" to "Absence changed", "body" to "Lina Haddad", "deepLink" to "sampleco-supervisor://runs/$PM")
        val app = ApplicationProvider.getApplicationContext<Application>()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // savedIntent is the intent inside the notification's PendingIntent, so launching it
        // replays a tap on the notification.
        start(shadowOf(notification.contentIntent).savedIntent)
        waitFor("Mosque square", substring = true)

        scenario?.close()
        // The same run link as a browsable VIEW intent, the way another app would send it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sampleco-supervisor://runs/$PM")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolution uses the manifest's intent filters; single() fails if no activity, or more
        // than one, claims the link.
        val target = app.packageManager.queryIntentActivities(link, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        start(link.setClassName(target.packageName, target.name))
        waitFor("Mosque square", substring = true)
    }

    @Test
    fun deviceRegisteredWhileSignedInAndDeactivatedOnSignOut() {
        val stub = signedIn()
        start()
        waitFor("North afternoon")
        // The token is handed over directly; the registration request runs asynchronously, so the
        // stub's device list is polled.
        service().onRegistered("fid-1")
        val device = await(what = "registration", read = { stub.pushDevices }) { it.isNotEmpty() }.single()
        // Comparing the three fields as one list shows all of them when the assertion fails.
        assertEquals(listOf("fid-1", "Android", "Supervisor"), listOf(device.registrationToken, device.platform, device.application))
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.onNodeWithText("Confirm").performClick()
        waitFor("Sign in")
        // Sign-out keeps the device row and marks it inactive; single() also checks that no second
        // row was added.
        assertFalse(stub.pushDevices.single().isActive)
    }

    @Test
    fun requiredUpdateBlocksAtStartOptionalOneOnlyTells() {
        // Replaces the stub's version list with one Supervisor/Android entry; the extra pairs add
        // optional fields such as the message and store link.
        fun latest(build: Int, minimum: Int, vararg extra: Pair<String, Any?>) {
            TestBackend.stub.state.appVersions = listOf(
                obj("application" to "Supervisor", "platform" to "Android", "latestBuildNumber" to build, "minimumSupportedBuildNumber" to minimum, *extra),
            )
        }
        val store = "https://store.example/supervisor"
        // No sign-in is done, so after this reset the app starts signed out and only this test's
        // version list applies.
        TestBackend.reset()
        // Latest and minimum are both 3; the test expects the installed build to be below that
        // minimum, so the blocking dialog appears.
        latest(build = 3, minimum = 3, "message" to "Build 3 fixes the run map.", "storeUrl" to store)
        start()
        waitFor("Update required")
        // The message must sit inside the dialog, not merely somewhere on screen.
        compose.onNode(hasText("Build 3 fixes the run map.") and hasAnyAncestor(isDialog())).assertExists()
        compose.onNodeWithText("Update").performClick()
        // nextStartedActivity returns the intent fired by the Update button, so the store link is
        // checked without leaving the app.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to store, opened.action to opened.dataString)

        scenario?.close()
        // With the minimum lowered to 2 but latest still 3, the test expects only the
        // informational notice, followed by the normal sign-in screen.
        latest(build = 3, minimum = 2)
        start()
        waitFor("A newer version of the app is available.")
        waitFor("Sign in")
        // A count of zero shows the blocking dialog never came up during this launch.
        assertEquals(0, compose.onAllNodesWithText("Update required").fetchSemanticsNodes().size)
    }
}
