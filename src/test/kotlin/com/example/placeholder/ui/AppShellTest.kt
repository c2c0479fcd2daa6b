/*
 * Runs the app shell end to end under Robolectric, through MainActivity against the stub backend,
 * after TestBackend.reset in the rule chain. Some tests change the stub's state under its lock to
 * revoke sessions. Others point the app's API host at a closed local port so requests fail, then
 * point it back at the stub before retrying. Connectivity is faked through the ConnectivityManager
 * shadow, and a long press is timed by advancing the main looper in step with real sleep. One test
 * checks the message host with coroutines alone, without using the activity.
 */
package com.example.placeholder.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import com.example.placeholder.MainActivity
import com.example.placeholder.TestBackend
import com.example.placeholder.data.network.configureAndroidEnvironment
import com.example.placeholder.settings.SharedAppSettings
import com.example.placeholder.settings.ThemeMode
import com.example.placeholder.ui.components.feedback.AppMessageHostState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app shell through MainActivity against the stub: sign-in and school choice, settings, sign-out, deep link, connectivity, emergency. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class AppShellTest {
    /**
     * It is not annotated as a rule; it runs only through the chain built from it below.
     */
    private val app = createAndroidComposeRule<MainActivity>()

    // The Application has configured the production host by now; the stub takes its place before the activity starts.
    @get:Rule
    val rules: RuleChain = beforeActivity(app) { TestBackend.reset() }

    /**
     * Allows each wait up to 20 s.
     */
    private fun waitFor(text: String, substring: Boolean = false) = app.waitForText(text, substring, millis = 20_000)

    private fun field(label: String): SemanticsNodeInteraction = app.onNode(hasSetTextAction() and hasText(label))

    /**
     * Types into both fields and submits; callers wait for the outcome themselves.
     */
    private fun signIn(phone: String, password: String) {
        waitFor("Sign in")
        field("Phone number").performTextInput(phone)
        field("Password").performTextInput(password)
        app.onNodeWithText("Sign in").performClick()
    }

    /**
     * A one-school account goes straight to the selected Today tab, with no school choice.
     */
    private fun signInOneSchool() {
        signIn("944000002", "Omar#2025")
        waitFor("Today")
        app.onNode(hasText("Today") and isSelected()).assertExists()
    }

    @Test
    fun loginAfterSplashValidatesAndRejectsWrongPassword() {
        waitFor("Welcome back 👋")
        field("Password").performTextInput("Omar#2025")
        // Submitting from the keyboard with an empty phone field marks that field, and the error
        // shows up in its text semantics.
        field("Password").performImeAction()
        field("Phone number").assert(hasText("Phone number is required"))

        field("Phone number").performTextInput("944000002")
        // performTextInput appends, so the password becomes the correct one followed by -wrong.
        field("Password").performTextInput("-wrong")
        app.onNodeWithText("Sign in").performClick()
        waitFor("The phone number or password is incorrect.", substring = true)
        // The incorrect-credentials error is attached to the password field.
        field("Password").assert(hasText("The phone number or password is incorrect."))
    }

    @Test
    fun oneSchoolAccountLandsOnToday() = signInOneSchool()

    @Test
    fun retryAfterAServerErrorSignsInWithTheCountryChosenSince() {
        waitFor("Sign in")
        // ServerSocket(0) takes a free port and use closes it at once, leaving a port with no
        // listener, so requests to it fail to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        configureAndroidEnvironment("production", "https://api.example-app.example:$closedPort/")
        signIn("944000002", "Omar#2025")
        // The failed request offers Retry rather than a credentials error.
        waitFor("Retry")
        configureAndroidEnvironment("production", TestBackend.stub.baseHost)
        // The country code is changed from +963 to +966 after the failure and before Retry.
        app.onNodeWithText("+963").performClick()
        app.onNodeWithText("+966").performClick()
        app.onNodeWithText("Retry").performClick()
        // The wrong-credentials reply shows that Retry sent the newly chosen country, since the
        // same number and password sign in under +963 in the one-school test.
        waitFor("The phone number or password is incorrect.", substring = true)
    }

    @Test
    fun aMessageWhoseCallerWasCancelledCanBeShownAgain() = runBlocking {
        val messages = AppMessageHostState()
        // yield lets the launched show start and suspend before it is cancelled. A null result
        // below means the second show was still suspended after 500 ms, since nothing collects
        // messages here.
        launch { messages.show("Saved") }.also { yield() }.cancelAndJoin()
        // Shown again, it waits for the host instead of being dropped as a repeat.
        assertNull(withTimeoutOrNull(500) { messages.show("Saved") })
    }

    @Test
    fun twoSchoolAccountChoosesItsSchool() {
        signIn("944000001", "Huda#2025")
        waitFor("Choose a school")
        app.onNodeWithText("مدرسة الأمل").assertExists()
        app.onNodeWithText("مدرسة النور").performClick()
        waitFor("Today")
        app.onNode(hasText("Today") and isSelected()).assertExists()
        // Picking a school sets the session's tenant id to that school.
        assertEquals("t-north", SharedAppSettings.sessionManager.currentSession()?.tenantId)
    }

    @Test
    fun settingsSwitchesToArabicRightToLeftAndDarkTheme() {
        signInOneSchool()
        app.onNodeWithText("Settings").performClick()
        app.onNodeWithText("العربية").performClick()
        waitFor("اليوم")
        // The Arabic labels have replaced the English ones. The two bounds compare the first tab
        // with the selected Settings tab.
        val today = app.onNodeWithText("اليوم").fetchSemanticsNode().boundsInRoot
        val settings = app.onNode(hasText("الإعدادات") and isSelected()).fetchSemanticsNode().boundsInRoot
        assertTrue("the first tab sits on the right", today.left > settings.left)
        app.onNodeWithText("داكن").performClick()
        app.waitForIdle()
        // The dark choice is read back from the shared settings store.
        assertEquals(ThemeMode.DARK, SharedAppSettings.settingsStore.theme.value)
    }

    @Test
    fun signOutAsksForConfirmationAndReturnsToLogin() {
        signInOneSchool()
        app.onNodeWithText("Settings").performClick()
        // Sign out is scrolled into view before it is clicked.
        app.onNodeWithText("Sign out").performScrollTo().performClick()
        app.onNodeWithText("Do you want to sign out?", substring = true).assertExists()
        app.onNodeWithText("Confirm").performClick()
        waitFor("Sign in")
        // Once the app is back at login, the session manager holds no current session.
        assertNull(SharedAppSettings.sessionManager.currentSession())
    }

    @Test
    fun sessionsEndedByTheServerReturnToLogin() {
        signInOneSchool()
        // Both the school session and the account credential behind it are revoked.
        synchronized(TestBackend.stub.lock) { with(TestBackend.stub.state) { revokedSids += refreshTokens.values.map { it.sid } } }
        // Opening Routes makes the app use its session again, which the stub now refuses.
        app.onNodeWithText("Routes").performClick()
        waitFor("Sign in")
        // The account is cleared as well, not only the school session.
        assertNull(SharedAppSettings.sessionManager.currentAccount())
    }

    @Test
    fun plannedRouteDeepLinkOpensRouteDetailsAboveRoutes() {
        signInOneSchool()
        // A copy of the launch intent, so ActivityScenario still recognises its activity.
        val link = Intent(app.activity.intent).putExtra("deepLink", "https://sample-app.example/planned-routes/pr-north-pm")
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            // callActivityOnNewIntent runs on the main thread, where new intents arrive.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, link)
        }
        // Route details has no bottom bar; Back returns to the Routes tab beneath it.
        app.waitUntil(10_000) { app.onAllNodesWithText("Today").fetchSemanticsNodes().isEmpty() }
        // Back is dispatched on the UI thread.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Routes")
        app.onNode(hasText("Routes") and isSelected()).assertExists()
    }

    @Test
    fun offlineBannerThenRestoredMessage() {
        signInOneSchool()
        val connectivity = app.activity.getSystemService(ConnectivityManager::class.java)
        // Sets capabilities with or without INTERNET, then calls each registered callback by hand.
        fun report(internet: Boolean) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
        }
        report(internet = false)
        waitFor("Offline. You can continue the saved run", substring = true)
        report(internet = true)
        waitFor("Internet connection restored.")
        // The restored message replaces the offline banner rather than appearing beside it.
        assertTrue(app.onAllNodesWithText("Offline.", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun emergencyHoldsThreeSecondsConfirmsSendsAndRetriesAFailedSend() {
        signInOneSchool()
        // Starts a run through the shared repository rather than the UI; getOrThrow fails the test
        // if the stub refuses.
        runBlocking { SharedAppSettings.transportRunsRepository.start("run-north-pm").getOrThrow() }
        app.onNodeWithText("Settings").performClick()
        val hold = app.onNodeWithContentDescription("طوارئ، اضغطي باستمرار ثلاث ثوان للإبلاغ")
        // Waits until the button with that Arabic content description exists.
        app.waitUntil(10_000) { runCatching { hold.fetchSemanticsNode() }.isSuccess }
        // Only a down event is sent, so the finger stays pressed until the confirmation appears.
        hold.performTouchInput { down(center) }
        val started = System.nanoTime()
        while (app.onAllNodesWithText("تأكيد إرسال بلاغ طوارئ").fetchSemanticsNodes().isEmpty()) {
            // Gives up after 10 s of real time.
            assertTrue(System.nanoTime() - started < 10_000_000_000)
            Thread.sleep(50)
            // Robolectric's main looper runs delayed work only as its clock is advanced, so each
            // pass adds 50 ms to it beside 50 ms of real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // Each pass sleeps 50 ms, so a confirmation due after 3 s of looper time takes at least 60
        // passes, and so at least 3 s of real time.
        assertTrue(System.nanoTime() - started >= 3_000_000_000)
        // The held button has given way to the confirmation; the finger lifts over the same window.
        app.onNode(hasText("Settings") and isSelected()).performTouchInput { up() }

        // The first send finds no server; the report stays pending until Retry reaches the stub.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The first send goes to a closed port.
        configureAndroidEnvironment("production", "https://api.example-app.example:$closedPort/")
        app.onNodeWithText("إرسال").performClick()
        waitFor("لم يصل البلاغ بعد")
        // Retry is disabled while that send is still under way.
        val retry = app.onNode(hasText("إعادة المحاولة") and isEnabled())
        app.waitUntil(20_000) { runCatching { retry.fetchSemanticsNode() }.isSuccess }
        // The stub host is restored before Retry is clicked, so the second send reaches it.
        configureAndroidEnvironment("production", TestBackend.stub.baseHost)
        retry.performClick()
        waitFor("تم تسجيل البلاغ، بانتظار استلام الإدارة")
    }
}
