package com.example.placeholder.viewmodel

import com.example.placeholder.data.api.ExampleApi
import com.example.placeholder.data.models.Item
import com.example.placeholder.data.models.ItemsRequest
import com.example.placeholder.data.network.HttpClientFactory
import com.example.placeholder.data.repository.ExampleRepository
import com.example.placeholder.utils.UiText
import com.example.placeholder.utils.toUiText
import com.example.placeholder.validator.SampleValidator
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ExampleViewModel private constructor(
    private val repository: ExampleRepository,
    private val closeResources: () -> Unit,
    dispatcher: CoroutineDispatcher,
) {
    // Public constructor that creates and owns its own HTTP client and repository.
    constructor() : this(DefaultDependencies.create())

    // Public constructor for a caller-provided repository; nothing is closed on dispose.
    constructor(
        repository: ExampleRepository,
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
    ) : this(repository, {}, dispatcher)

    // The dependency holder owns both its HttpClient and repository, so the
    // closeResources lambda only cleans up what was created on this path.
    private constructor(dependencies: DefaultDependencies) : this(
        repository = dependencies.repository,
        closeResources = dependencies::close,
        dispatcher = Dispatchers.Main,
    )

    /**
     * ViewModel-bound scope for all repository operations.
     *
     * The SupervisorJob keeps one failed child coroutine from cancelling the whole
     * scope. Callers that own a lifecycle must call [dispose].
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /** Current in-memory collection returned by the repository. */
    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items

    /** True while a non-refresh load is running. */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /** True while a refresh or search is running. */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    /** Last validation or load error, if any. */
    private val _error = MutableStateFlow<UiText?>(null)
    val error: StateFlow<UiText?> = _error

    /** True once the most recent load has completed successfully. */
    private val _success = MutableStateFlow(false)
    val success: StateFlow<Boolean> = _success

    /** Indicates whether [loadNextPage] should request another page. */
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore

    /** Currently running load, if any. */
    private var loadJob: Job? = null

    /** Incremented per request and on disposal so stale results are ignored. */
    private var generation: Long = 0

    /** Set once by [dispose]. */
    private var disposed = false

    /** Current page cursor for pagination. Reset by [refresh] and [search]. */
    private var page = 1

    /**
     * Loads only when the most recent load has not already succeeded.
     * Repeated UI lifecycle callbacks therefore do not cause duplicate network calls.
     */
    fun load(query: String = "") {
        if (_success.value) {
            return
        }
        loadPage(query, refresh = false)
    }
    fun refresh(query: String = "") = loadPage(query, refresh = true)

    fun search(query: String) = loadPage(query, refresh = true)

    fun loadNextPage(query: String = "") {
        // hasMore changes only after a successful page, so it keeps its last value until then.
        if (_hasMore.value) loadPage(query, refresh = false)
    }

    /**
     * Common implementation for first-load, refresh, search, and pagination.
     *
     * [refresh] resets the cursor and cancels in-flight work; other calls are ignored
     * while a load is running. Pages after the first are appended without duplicate ids.
     * Validation occurs before requesting a loading state so bad user input cannot hide
     * useful previous results.
     */
    private fun loadPage(query: String, refresh: Boolean) {
        if (disposed) return

        if (!SampleValidator.validateQuery(query)) {
            _error.value = UiText.Key("invalid_input")
            return
        }

        // A non-refresh request does not interrupt a running load.
        if (loadJob?.isActive == true && !refresh) {
            return
        }

        loadJob?.cancel()
        // Bumped before launching, so an older job that finishes despite cancel sees a mismatch
        // and discards its result.
        val requestGeneration = ++generation
        if (refresh) page = 1

        // Captured now so a later refresh resetting page cannot change which page this request
        // asks for or appends.
        val requestedPage = page
        loadJob = scope.launch {
            if (refresh) _isRefreshing.value = true else _isLoading.value = true
            _error.value = null
            // A failed load leaves this false, which lets load() try again.
            _success.value = false

            try {
                // A blank query is sent as null, so "" and "   " both request the unfiltered list.
                val result = repository.getItems(
                    ItemsRequest(page = requestedPage, query = query.takeIf { it.isNotBlank() })
                )

                result.getOrNull()?.let { data ->
                    if (requestGeneration != generation) return@launch
                    // Page 1 replaces the list; later pages append, and distinctBy keeps the first
                    // copy of an id. For example, held ids 1–20 plus a page with ids 19–38 gives
                    // ids 1–38.
                    _items.value = if (requestedPage == 1) data else (_items.value + data).distinctBy { it.id }
                    // A full page of 20 means more may follow; 19 items ends paging. A last page
                    // of exactly 20 costs one extra request that returns fewer items.
                    _hasMore.value = data.size >= PAGE_SIZE
                    // Advanced only on success, so a failed page is requested again on the next
                    // call.
                    page = requestedPage + 1
                    _success.value = true
                }

                result.exceptionOrNull()?.let { error ->
                    if (requestGeneration != generation) return@launch
                    _error.value = error.toUiText("load_failed")
                }
            } finally {
                // A superseded job leaves the flags alone, so a cancelled older load cannot clear
                // the spinner of the newer load that replaced it.
                if (requestGeneration == generation) {
                    _isLoading.value = false
                    _isRefreshing.value = false
                }
            }
        }
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * Permanently invalidates the ViewModel and releases owned resources.
     *
     * This is idempotent. The generation bump prevents a response racing an
     * already-cancelled request from updating a disposed instance.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        generation++
        loadJob?.cancel()
        // A request failing because the client was closed is ignored, as generation was already
        // bumped.
        closeResources()
        scope.cancel()
    }

    /**
     * Resource owner for the public no-argument constructor.
     *
     * Each create call returns a distinct instance, so repeated default construction
     * never shares a repository or HttpClient.
     */
    private class DefaultDependencies private constructor(
        private val client: HttpClient,
        val repository: ExampleRepository,
    ) {
        fun close() {
            client.close()
        }

        companion object {
            // Creates a client and a repository that uses it.
            fun create(): DefaultDependencies {
                val client = HttpClientFactory.createPublic()
                return DefaultDependencies(client, ExampleRepository(ExampleApi(client)))
            }
        }
    }

    private companion object Constants {
        const val PAGE_SIZE = 20
    }
}
