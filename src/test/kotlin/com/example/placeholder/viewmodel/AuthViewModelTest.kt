/*
 * Tests AuthViewModel, built from the shared auth repository and session manager, against a stub
 * backend reset before each test. Each action is fired on the model and the test polls its state
 * flow until the expected AuthUiState appears, then checks the session the manager holds. The
 * logout test first fills the active-run cache, the routes cache and the exit-explanation outbox
 * for the session, so it can show that logout empties all three.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.TestBackend
import com.example.placeholder.data.repository.ExitLocationExplanationDraft
import com.example.placeholder.settings.SharedAppSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login screen's view model, built as AppNavigation builds it, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {
    /**
     * Lazy, so the model is built on first use inside a test, after the reset in setUp has run.
     */
    private val model by lazy { AuthViewModel(SharedAppSettings.authRepository, SharedAppSettings.sessionManager) }

    @Before fun reset() { TestBackend.reset() }

    private fun awaitState(done: (AuthUiState) -> Boolean) = await(what = "auth state", read = { model.state.value }, done = done)

    @Test fun restoreWithoutSavedSessionThenLogin() {
        model.restoreSession()
        awaitState { it == AuthUiState.Idle }
        // A wrong password ends in Error with INVALID_CREDENTIALS; the next login on the same
        // model must still reach Authenticated.
        model.login("+963", "0944000001", "wrong")
        assertEquals(AuthErrorKind.INVALID_CREDENTIALS, (awaitState { it is AuthUiState.Error } as AuthUiState.Error).kind)
        model.login("+963", "0944000002", "Omar#2025")
        awaitState { it == AuthUiState.Authenticated }
        assertEquals("t-north", SharedAppSettings.sessionManager.currentSession()!!.tenantId)
    }

    @Test fun accountWithTwoSchoolsSelectsTenant() {
        // An account with two tenants stops at TenantSelection instead of Authenticated, with the
        // tenants in the order asserted.
        model.login("+963", "944000001", "Huda#2025")
        val choice = awaitState { it is AuthUiState.TenantSelection } as AuthUiState.TenantSelection
        assertEquals(listOf("t-north", "t-south"), choice.tenants.map { it.tenantId })
        // Choosing a tenant finishes sign-in with a session for that tenant.
        model.selectTenant("t-south")
        awaitState { it == AuthUiState.Authenticated }
        assertEquals("t-south", SharedAppSettings.sessionManager.currentSession()!!.tenantId)
    }

    @Test fun logoutClearsCachesAndOutboxes() {
        model.login("+963", "944000002", "Omar#2025")
        awaitState { it == AuthUiState.Authenticated }
        val session = SharedAppSettings.sessionManager.currentSession()!!
        startRun(PM)
        // Fetching the active run makes the repository fill the active-run cache checked below.
        runBlocking { SharedAppSettings.transportRunsRepository.getActive().getOrThrow() }
        // Routes load asynchronously, so the test waits for them before reading the routes cache.
        val routes = AssignedRoutesViewModel().apply { load() }
        await(what = "routes", read = { routes.state.value.routes }) { it.isNotEmpty() }
        // The draft is scoped to the session's user and tenant, the same scope forScope reads
        // after logout.
        SharedAppSettings.exitLocationExplanationOutbox.enqueue(
            ExitLocationExplanationDraft(session.userAccountId, session.tenantId, PM, "e-1", "Reason", "2025-01-01T00:00:00Z"),
        )
        // Both caches are shown to be filled first, so the nulls after logout prove they were
        // cleared.
        assertNotNull(SharedAppSettings.activeRunCache.read(session))
        assertNotNull(SharedAppSettings.assignedRoutesCache.read(session))

        model.logout()
        awaitState { it == AuthUiState.Idle }
        assertNull(SharedAppSettings.sessionManager.currentSession())
        // Reads with the earlier session object, since the manager no longer holds a session.
        assertNull(SharedAppSettings.activeRunCache.read(session))
        assertNull(SharedAppSettings.assignedRoutesCache.read(session))
        assertTrue(SharedAppSettings.exitLocationExplanationOutbox.forScope(session.userAccountId, session.tenantId).isEmpty())
        routes.dispose()
    }
}
