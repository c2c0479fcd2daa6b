/*
 * Drives the active run screen through MainActivity under Robolectric and checks both the screen's
 * text and what the stub backend recorded for the run. The rule chain prepares the session, a
 * started run and location permission. Every test then opens the active run and waits for its four
 * waiting riders. Connectivity, GPS positions, the QR scanner's result and NFC tags are faked
 * through Robolectric shadows. Checks on the stub sit in polling waits, because the screen can
 * show a change before the stub holds it.
 */
package com.example.placeholder.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter
import android.nfc.Tag
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.placeholder.MainActivity
import com.example.placeholder.TestBackend
import com.example.placeholder.viewmodel.PM
import com.example.placeholder.viewmodel.signedIn
import com.example.placeholder.viewmodel.startRun
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The active run and its summary through MainActivity against the stub: Omar is signed in with his
 * afternoon run (bus 12, QR code required) started, and location is allowed, before the activity
 * starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ActiveRunScreenTest {
    /**
     * It is not annotated as a rule; it runs only through the chain built from it below.
     */
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = beforeActivity(app) {
        signedIn()
        startRun(PM)
        // The permissions are granted on the application's shadow, so the app finds both location
        // permissions already held.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * A getter, so every use reads the stub's current record for the run rather than one taken at
     * start.
     */
    private val run get() = TestBackend.stub.state.runs.getValue(PM)

    private fun waitFor(text: String, substring: Boolean = false) = app.waitForText(text, substring)

    /**
     * Idles Compose before each check, so state from stub replies has been recomposed, and gives
     * up after 10 s.
     */
    private fun waitUntil(condition: () -> Boolean) = app.waitUntil(10_000) { app.waitForIdle(); condition() }

    /**
     * Matches an editable node whose text semantics include the label.
     */
    private fun field(label: String): SemanticsNodeInteraction = app.onNode(hasSetTextAction() and hasText(label))

    /** Taps the button [label] on [student]'s card. */
    private fun tap(student: String, label: String) {
        // The ancestor match limits the search to the card holding the student's name. Scrolling
        // first reaches cards outside the visible part of the list.
        app.onNode(hasText(label) and hasAnyAncestor(hasText(student))).performScrollTo().performClick()
    }

    private fun openActiveRun() {
        waitFor("Open active run")
        app.onNodeWithText("Open active run").performClick()
        // Four waiting riders is the run's starting state, so this shows the screen has loaded
        // before any tap.
        waitFor("Waiting (4)")
    }

    private fun tab(title: String) {
        app.onNodeWithText(title, substring = true).performClick()
        // Uses a substring match because tab titles carry a count, such as On board (1).
        app.waitForIdle()
    }

    /**
     * Sets the active network's capabilities with or without INTERNET. It then calls every
     * registered callback itself, so the app's network listeners see the change at once.
     */
    private fun report(internet: Boolean) {
        val connectivity = app.activity.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
    }

    @Test
    fun boardDropOffAwayFromStopWithLocationAndExplanation() {
        openActiveRun()
        tap("Yazan Khoury", "Board")
        waitFor("On board (1)", substring = true)
        // The card has moved tabs; this waits until the stub also records s-104 as on board.
        waitUntil { run.riders.getValue("s-104").state == "OnBoard" }

        // A fix far from Yazan's stop is uploaded and goes with the drop-off.
        val locations = shadowOf(app.activity.getSystemService(LocationManager::class.java))
        // Waits until the app has registered for GPS updates, because a simulated location sent
        // before that would reach no listener.
        waitUntil { locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Gives an accuracy of 10 m and the current time.
            latitude = 33.60; longitude = 36.40; accuracy = 10f; time = System.currentTimeMillis()
        })
        waitFor("Location is shared live")
        // The position must be on the stub before the drop-off is sent.
        waitUntil { run.pings.isNotEmpty() }

        tab("On board")
        tap("Yazan Khoury", "Drop off")
        app.onNodeWithText("Confirm").performClick()
        waitFor("Drop-off away from planned stop")
        // The drop-off is stored before any explanation is given; the explanation is kept as a
        // separate record.
        assertEquals("DroppedOff", run.riders.getValue("s-104").state)
        field("Reason").performTextInput("Guardian met the bus at the clinic")
        app.onNodeWithText("Save explanation").performClick()
        waitFor("The explanation was saved.")
        // One explanation record for the one drop-off away from its stop.
        assertEquals(1, run.explanations.size)

        // Map mode lists the run's stops in order beside the map.
        app.onNodeWithText("Map").performClick()
        waitFor("2. Mosque square")
    }

    @Test
    fun offlineBoardingSyncsThenUnexpectedStudentNeedsReason() {
        openActiveRun()
        // With no INTERNET capability, the screen switches to its offline state.
        report(internet = false)
        waitFor("Offline.", substring = true)
        tap("Lina Haddad", "Board")
        waitFor("1 waiting to sync")
        // The stub still shows the student as not seen, so the boarding stayed on the device.
        assertEquals("NotSeen", run.riders.getValue("s-101").state)
        report(internet = true)
        // With the network back, the queued boarding reaches the stub without another tap.
        waitUntil { run.riders.getValue("s-101").state == "OnBoard" }
        // No pending-sync notice is left anywhere on screen.
        waitUntil { app.onAllNodesWithText("waiting to sync", substring = true).fetchSemanticsNodes().isEmpty() }

        app.onNodeWithText("Unexpected student").performClick()
        waitFor("Sami Darwish")
        app.onNodeWithText("Sami Darwish").performClick()
        app.onNodeWithText("Confirm").performClick()
        // Confirming with no reason brings up the screen's Arabic validation message, and s-105 is
        // not added to the stub's riders.
        waitFor("سبب الاستثناء مطلوب", substring = true)
        assertFalse("s-105" in run.riders)
        field("Reason").performTextInput("Sibling of a rider")
        app.onNodeWithText("Confirm").performClick()
        waitUntil { run.riders["s-105"]?.state == "OnBoard" }
        // The added student is stored as not expected, and the on-board count now includes them
        // along with the earlier boarding.
        assertFalse(run.riders.getValue("s-105").isExpected)
        waitFor("On board (2)", substring = true)
    }

    @Test
    fun delayNoticeThenCompletionWithReasonAndQrShowsSummary() {
        openActiveRun()
        app.onNodeWithText("Delay notice").performClick()
        // Zero minutes is refused: the validation message, which mentions 1440, appears and no
        // delay reaches the stub.
        field("Delay (minutes)").performTextInput("0")
        field("Reason").performTextInput("Traffic jam on the main road")
        app.onNodeWithText("Send").performClick()
        waitFor("1440", substring = true)
        assertTrue(run.delays.isEmpty())
        // performTextReplacement swaps the whole value, whereas typing would append to the 0
        // already there and give 015.
        field("Delay (minutes)").performTextReplacement("15")
        app.onNodeWithText("Send").performClick()
        waitFor("A 15-minute delay notice was sent to 4 guardians.")
        // Only the valid send stores a delay, so the count goes from zero to one.
        assertEquals(1, run.delays.size)
        app.onNodeWithText("Done").performClick()

        tap("Lina Haddad", "Board")
        waitUntil { run.riders.getValue("s-101").state == "OnBoard" }
        app.onNodeWithText("Complete run").performClick()
        // With one rider still aboard, completing first asks for confirmation.
        waitFor("1 students are still on board", substring = true)
        app.onNodeWithText("Complete").performClick()
        // Completing without a completion reason shows an Arabic validation message, and the run
        // stays open until a reason is typed.
        waitFor("طلاب ما زالوا داخل الحافلة", substring = true)
        field("Completion reason").performTextInput("Guardian collects her at school")
        app.onNodeWithText("Complete").performClick()

        // The scanner opens for the bus's QR code; the result comes back as the camera would give it.
        val activity = shadowOf(app.activity)
        // Completion then starts the scanner for a result; this waits for that start request.
        waitUntil { activity.peekNextStartedActivityForResult() != null }
        val scan = activity.nextStartedActivityForResult
        // The request targets ZXing's CaptureActivity.
        assertEquals(CaptureActivity::class.java.name, scan.intent.component?.className)
        app.runOnUiThread {
            // The result is delivered on the UI thread, with the scanned code in the
            // Intents.Scan.RESULT extra.
            activity.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "QR-BUS-12"))
        }
        waitFor("Run completed")
        assertEquals("Completed", run.status)
        // A QR verification time is stored along with the Completed status.
        assertNotNull(run.qrVerifiedAt)
        // The summary counts three riders never boarded, one still on board, none dropped off and
        // no exceptions, which makes the run's four riders.
        listOf("Waiting" to "3", "On board" to "1", "Dropped off" to "0", "Exceptions" to "0").forEach { (label, count) ->
            app.onNode(hasText(label) and hasText(count)).assertExists()
        }
        app.onNodeWithText("Back to today's runs").performClick()
        waitFor("Today")
        app.onNode(hasText("Today") and isSelected()).assertExists()
    }

    @Test
    fun nfcCardBoardsThenExitsAndUnknownCardIsNotRecognized() {
        // NFC is declared available before the run screen opens, so the screen can get an adapter
        // and start reader mode.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        openActiveRun()
        val reader = shadowOf(NfcAdapter.getDefaultAdapter(app.activity))
        // Waits for the screen to put the shadow adapter into reader mode before any card is
        // tapped.
        waitUntil { reader.isInReaderMode }
        // Turns the hex id into bytes, two characters per byte. A 14-character id gives seven
        // bytes, and a pair like FF is 255, which toByte wraps to -1.
        fun tapCard(id: String) = reader.dispatchTagDiscovered(
            Tag.createMockTag(id.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), intArrayOf(), arrayOf(), 0L),
        )

        tapCard("04A1B2C3D40102")
        waitFor("Boarding recorded.")
        waitFor("On board (1)", substring = true)
        // The first tap of a known card boards its student, here s-102.
        assertEquals("OnBoard", run.riders.getValue("s-102").state)

        // A later tap of the same card, past the duplicate window, lets Karim exit.
        synchronized(TestBackend.stub.lock) { run.riders.getValue("s-102").apply { lastAt = lastAt!!.minusSeconds(120) } }
        tapCard("04A1B2C3D40102")
        waitFor("Drop-off recorded.")
        // The second tap of the same card records a drop-off, not a second boarding.
        assertEquals("DroppedOff", run.riders.getValue("s-102").state)

        // The first ten hex characters are the same and the last four differ, giving a card id
        // that no student in the stub has.
        tapCard("04A1B2C3D4FFFF")
        waitFor("This card belongs to no student of this school.")
    }
}
