package com.example.placeholder.viewmodel

import android.os.Looper
import com.example.placeholder.TestBackend
import com.example.placeholder.data.auth.LoginRequest
import com.example.placeholder.settings.SharedAppSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Waits up to [millis] for [done]. The main looper's clock moves with real time meanwhile, since
 * some view models run on Main, where Robolectric's paused looper would hold their delays.
 */
internal fun <T> await(millis: Long = 10_000, what: String = "condition", read: () -> T, done: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val value = read()
        if (done(value)) return value
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; last value: $value")
        Thread.sleep(20)
    }
}

/** Resets the stub and signs in through the shared repository, as the login screen's view model does. */
internal fun signedIn(phone: String = "944000002", password: String = "Omar#2025") = TestBackend.reset().also {
    runBlocking { SharedAppSettings.authRepository.login(LoginRequest("+963", phone, password)) }
}

/** Starts [runId] on the backend through the shared repository (the today screen's start button). */
internal fun startRun(runId: String, reason: String? = null) = runBlocking {
    SharedAppSettings.transportRunsRepository.start(runId, reason).getOrThrow()
}

internal const val PM = "run-north-pm"
