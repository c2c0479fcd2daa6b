/*
 * Holds one process-wide set of shared dependencies: preferences, a session manager, outboxes,
 * caches, HTTP clients and repositories that the rest of the app reaches through this object. The
 * plain properties are built in declaration order on first access to the object, and most of them
 * receive the same preferences and sessionManager instances. Network-backed repositories and the
 * emergency view model are lazy, so they are built on first use. Building authRepository also
 * registers the token-refresh callback on sessionManager. handleTransportAbsencePush turns raw
 * push fields into a typed push and passes it to the coordinator.
 */
package com.example.placeholder.settings

import com.example.placeholder.data.api.MobileAppVersionsApi
import com.example.placeholder.data.api.OfflineEventsApi
import com.example.placeholder.data.api.PlannedRoutesApi
import com.example.placeholder.data.api.PushDevicesApi
import com.example.placeholder.data.api.StudentServicePointsApi
import com.example.placeholder.data.api.TransportRunsApi
import com.example.placeholder.data.auth.AuthApi
import com.example.placeholder.data.auth.AuthRepository
import com.example.placeholder.data.models.StudentTransportAbsenceScope
import com.example.placeholder.data.network.HttpClientFactory
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.realtime.RunAbsenceRealtimeClient
import com.example.placeholder.data.repository.ActiveRunCache
import com.example.placeholder.data.repository.ActiveRunLocationTracker
import com.example.placeholder.data.repository.ActiveRunTrackingSession
import com.example.placeholder.data.repository.AssignedRoutesCache
import com.example.placeholder.data.repository.EmergenciesRepository
import com.example.placeholder.data.repository.EmergencyStore
import com.example.placeholder.data.repository.ExitLocationExplanationOutbox
import com.example.placeholder.data.repository.LocationEventsOutbox
import com.example.placeholder.data.repository.ManualEventsOutbox
import com.example.placeholder.data.repository.ManualStudentCandidatesCache
import com.example.placeholder.data.repository.MobileAppVersionsRepository
import com.example.placeholder.data.repository.OfflineEventsRepository
import com.example.placeholder.data.repository.PlannedRoutesRepository
import com.example.placeholder.data.repository.RoadGeometryCache
import com.example.placeholder.data.repository.RouteMapCache
import com.example.placeholder.data.repository.StudentServicePointsRepository
import com.example.placeholder.data.repository.TodayRunsCache
import com.example.placeholder.data.repository.TransportRunsRepository
import com.example.placeholder.notifications.StudentTransportAbsencePush
import com.example.placeholder.notifications.TransportAbsencePushCoordinator
import com.example.placeholder.utils.LanguageManager
import com.example.placeholder.viewmodel.EmergencyViewModel
import io.ktor.client.HttpClient

object SharedAppSettings {

    /**
     * Declared first because object properties initialize top to bottom and every outbox, cache
     * and store below reads it; declaring it after them would hand them null.
     */
    val preferences = PrefManager()
    val sessionManager = SessionManager()
    val manualEventsOutbox = ManualEventsOutbox(preferences)
    val exitLocationExplanationOutbox = ExitLocationExplanationOutbox(preferences)
    val locationEventsOutbox = LocationEventsOutbox(preferences)
    val routeMapCache = RouteMapCache(preferences)
    val roadGeometryCache = RoadGeometryCache(preferences)
    val assignedRoutesCache = AssignedRoutesCache(preferences)
    val todayRunsCache = TodayRunsCache(preferences)
    val activeRunCache = ActiveRunCache(preferences)
    val manualStudentCandidatesCache = ManualStudentCandidatesCache(preferences)
    /**
     * Built eagerly from the session manager and two caches declared above it, so those must stay
     * above this line.
     */
    val transportAbsencePushCoordinator = TransportAbsencePushCoordinator(
        sessionManager = sessionManager,
        activeRunCache = activeRunCache,
        todayRunsCache = todayRunsCache,
    )
    val languageManager = LanguageManager(preferences)
    val settingsStore = AppSettingsStore(preferences)
    /**
     * Both the public and the authenticated clients come from this one call and share
     * sessionManager; it stays private, and only the authenticated client is exposed.
     */
    private val authClients = HttpClientFactory.createClients(sessionManager)

    /**
     * The also block runs while the object initializes, so the refresh callback is set before any
     * lazy property below can be built.
     */
    val authRepository: AuthRepository = AuthRepository(
        api = AuthApi(authClients.public),
        sessionManager = sessionManager,
    ).also { repository ->
        // Lets the session manager renew sessions through the auth repository.
        sessionManager.configureRefresh { currentRefreshToken ->
            repository.refresh(currentRefreshToken)
        }
    }

    /**
     * The getter reads authClients on every access instead of storing a separate copy.
     */
    val authenticatedHttpClient: HttpClient
        get() = authClients.authenticated

    /**
     * Kotlin's lazy builds this once on first access; by default it is synchronized, so concurrent
     * first callers get the same instance.
     */
    val pushDevicesApi: PushDevicesApi by lazy {
        PushDevicesApi(authenticatedHttpClient)
    }

    val mobileAppVersionsRepository: MobileAppVersionsRepository by lazy {
        // Uses the public client, unlike the other repositories here.
        MobileAppVersionsRepository(MobileAppVersionsApi(authClients.public))
    }

    val plannedRoutesRepository: PlannedRoutesRepository by lazy {
        PlannedRoutesRepository(PlannedRoutesApi(authenticatedHttpClient))
    }

    val transportRunsRepository: TransportRunsRepository by lazy {
        TransportRunsRepository(TransportRunsApi(authenticatedHttpClient), activeRunCache, sessionManager)
    }

    /**
     * The tracker and the session get the same outbox and preferences; first access also builds
     * transportRunsRepository if it does not exist yet.
     */
    val activeRunTrackingSession: ActiveRunTrackingSession by lazy {
        ActiveRunTrackingSession(
            tracker = ActiveRunLocationTracker(transportRunsRepository, sessionManager, locationEventsOutbox, preferences),
            sessionManager = sessionManager,
            locationEventsOutbox = locationEventsOutbox,
            preferences = preferences,
        )
    }

    val runAbsenceRealtime: RunAbsenceRealtimeClient by lazy {
        RunAbsenceRealtimeClient(authenticatedHttpClient, sessionManager)
    }

    val offlineEventsRepository: OfflineEventsRepository by lazy {
        OfflineEventsRepository(OfflineEventsApi(authenticatedHttpClient))
    }

    /**
     * The lambda is called later, not here, so transportRunsRepository is only created when the
     * view model first asks for the active run.
     */
    val emergencyViewModel: EmergencyViewModel by lazy {
        EmergencyViewModel(
            repository = EmergenciesRepository(authenticatedHttpClient),
            store = EmergencyStore(preferences),
            session = sessionManager,
            loadActiveRun = { transportRunsRepository.getActive() },
        )
    }

    val studentServicePointsRepository: StudentServicePointsRepository by lazy {
        StudentServicePointsRepository(StudentServicePointsApi(authenticatedHttpClient))
    }

    /**
     * Returns true only when the push is recognised and handed to the coordinator; any other case
     * returns false.
     */
    fun handleTransportAbsencePush(
        type: String?,
        transportRunId: String?,
        studentId: String?,
        serviceDate: String?,
        scope: String?,
        action: String?,
        isActive: String?,
        deepLink: String?,
    ): Boolean {
        // The returns inside this inline lambda leave the whole function, and getOrNull maps a
        // thrown exception, such as valueOf rejecting a scope, to false.
        val push = runCatching {
            if (type != "student_transport_absence_changed") return false
            // Null or blank fields give false; scope must match an enum constant name exactly, and
            // isActive must be exactly "true" or "false", so "TRUE" gives false.
            StudentTransportAbsencePush(
                transportRunId = transportRunId?.takeIf { it.isNotBlank() } ?: return false,
                studentId = studentId?.takeIf { it.isNotBlank() } ?: return false,
                serviceDate = serviceDate?.takeIf { it.isNotBlank() } ?: return false,
                scope = StudentTransportAbsenceScope.valueOf(scope ?: return false),
                action = action?.takeIf { it.isNotBlank() } ?: return false,
                isActive = isActive?.toBooleanStrictOrNull() ?: return false,
                deepLink = deepLink?.takeIf { it.isNotBlank() } ?: return false,
            )
        }.getOrNull() ?: return false

        // Runs outside runCatching, so an exception from handle reaches the caller instead of
        // becoming false.
        transportAbsencePushCoordinator.handle(push)
        return true
    }
}
