/*
 * Loads a paged list of assigned routes into a StateFlow, and uses a per-session cache to show
 * routes before the network answers or when it fails. load seeds state from the cache and then
 * fetches page one, refresh fetches page one again, and loadNextPage appends later pages. All
 * three share loadJob, so only one fetch runs at a time. Each fetch captures the session when it
 * starts and drops its result if the user or tenant has changed. Successful fetches save the
 * merged list to the cache with a timestamp.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.auth.AuthSession
import com.example.placeholder.data.models.AssignedRoutesQuery
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.network.platformNow
import com.example.placeholder.data.repository.AssignedRoutesCache
import com.example.placeholder.data.repository.PlannedRoutesRepositoryContract
import com.example.placeholder.settings.SharedAppSettings
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AssignedRoutesViewModel(
    private val repository: PlannedRoutesRepositoryContract = SharedAppSettings.plannedRoutesRepository,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val sessionManager: SessionManager? = SharedAppSettings.sessionManager,
    private val cache: AssignedRoutesCache = SharedAppSettings.assignedRoutesCache,
) {
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope; only dispose cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _state = MutableStateFlow(AssignedRoutesUiState())
    val state: StateFlow<AssignedRoutesUiState> = _state

    /**
     * Shared by every fetch path, so refresh or load called while a next-page fetch runs returns
     * without doing anything.
     */
    private var loadJob: Job? = null

    fun load() {
        if (_state.value.hasLoaded || loadJob?.isActive == true) return
        // Cached routes set hasLoaded to true, so the request that follows shows as a background
        // update, not an initial load.
        cache.read(sessionManager?.currentSession())?.let { cached ->
            _state.value = _state.value.copy(
                routes = cached.routes,
                hasLoaded = true,
                showingCachedData = true,
                lastUpdatedAtUtc = cached.savedAtUtc,
            )
        }
        request(refresh = false)
    }

    fun refresh() = request(refresh = true)

    fun loadNextPage() {
        val current = _state.value
        if (loadJob?.isActive == true || current.isLoadingMore || !current.hasMore) return
        // A null pageNumber counts as 0, so the first request for more asks for page 1.
        val nextPage = (current.pageNumber ?: 0) + 1
        // This is captured before launch so the result is checked against the session that was
        // current when the request was made.
        val expectedSession = sessionManager?.currentSession()
        loadJob = scope.launch {
            _state.value = _state.value.copy(isLoadingMore = true, error = null)
            repository.getAssignedRoutes(AssignedRoutesQuery(pageNumber = nextPage, pageSize = PAGE_SIZE))
                .onSuccess { page ->
                    if (!sameSession(expectedSession)) return@launch
                    // A page other than the one asked for leaves routes unchanged and reports an
                    // Unknown error.
                    if (page.pageNumber != nextPage) {
                        _state.value = _state.value.copy(isLoadingMore = false, error = PlannedRouteError(PlannedRouteErrorKind.Unknown))
                        return@launch
                    }
                    val previous = _state.value
                    // The server-side list changed since the first page; reload from the start.
                    if (page.totalCount != previous.totalCount || page.totalPages != previous.totalPages) {
                        _state.value = _state.value.copy(isLoadingMore = false)
                        // This coroutine is still the active loadJob, so without clearing it,
                        // request would see an active job and return at once.
                        loadJob = null
                        request(refresh = true)
                        return@launch
                    }
                    // distinctBy keeps the first occurrence, so a route already loaded from an
                    // earlier page wins over a duplicate in this page.
                    val routes = (_state.value.routes + page.items.orEmpty()).distinctBy { it.plannedRouteId }
                    val savedAt = platformNow().toString()
                    cache.save(expectedSession, routes, savedAt)
                    _state.value = _state.value.copy(
                        routes = routes,
                        pageNumber = page.pageNumber,
                        pageSize = page.pageSize,
                        isLoadingMore = false,
                        showingCachedData = false,
                        lastUpdatedAtUtc = savedAt,
                    )
                }.onFailure { error ->
                    if (!sameSession(expectedSession)) return@launch
                    // Routes already loaded stay on screen, and only the error and the loading
                    // flag change.
                    _state.value = _state.value.copy(isLoadingMore = false, error = error.toPlannedRouteError())
                }
        }
    }

    private fun request(refresh: Boolean) {
        if (loadJob?.isActive == true) return
        val expectedSession = sessionManager?.currentSession()
        loadJob = scope.launch {
            // isInitialLoading is true only on a first load with nothing shown yet.
            _state.value = _state.value.copy(
                isInitialLoading = !refresh && !_state.value.hasLoaded,
                isRefreshing = refresh,
                error = null,
            )
            // Always page 1: this replaces the whole list and resets the page counters, so paging
            // starts over.
            repository.getAssignedRoutes(AssignedRoutesQuery(pageNumber = 1, pageSize = PAGE_SIZE))
                .onSuccess { page ->
                    if (!sameSession(expectedSession)) return@launch
                    val routes = page.items.orEmpty().distinctBy { it.plannedRouteId }
                    val savedAt = platformNow().toString()
                    cache.save(expectedSession, routes, savedAt)
                    _state.value = _state.value.copy(
                        routes = routes,
                        approvedRoutes = emptyList(),
                        pageNumber = page.pageNumber,
                        pageSize = page.pageSize,
                        totalCount = page.totalCount,
                        totalPages = page.totalPages,
                        hasLoaded = true,
                        isInitialLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        showingCachedData = false,
                        lastUpdatedAtUtc = savedAt,
                    )
                }.onFailure { error ->
                    if (!sameSession(expectedSession)) return@launch
                    // Fall back to cached routes when the request fails.
                    val cached = cache.read(expectedSession)
                    // With a cache entry, its routes are shown with no error; for example, a
                    // failed refresh with cached routes shows those routes and the time they were
                    // saved. With no cache entry, the current routes stay and the error is set.
                    _state.value = _state.value.copy(
                        routes = cached?.routes ?: _state.value.routes,
                        isInitialLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        hasLoaded = _state.value.hasLoaded || cached != null,
                        error = if (cached == null) error.toPlannedRouteError() else null,
                        showingCachedData = _state.value.showingCachedData || cached != null,
                        lastUpdatedAtUtc = cached?.savedAtUtc ?: _state.value.lastUpdatedAtUtc,
                    )
                }
        }
    }

    // A result only applies if the user and tenant haven't changed since the request started.
    private fun sameSession(expected: AuthSession?): Boolean =
        sessionManager?.currentSession()?.let { it.userAccountId to it.tenantId } == expected?.let { it.userAccountId to it.tenantId }

    /**
     * Only the error is cleared; routes and loading flags are left as they are.
     */
    fun clearError() { _state.value = _state.value.copy(error = null) }
    /**
     * After this the scope is cancelled, so fetches started later never run.
     */
    fun dispose() { scope.cancel() }

    private companion object {
        /**
         * Used for both the first page and every next page.
         */
        const val PAGE_SIZE = 10
    }
}
