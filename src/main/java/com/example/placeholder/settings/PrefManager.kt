/*
 * Exposes each stored app value as a nullable String property backed by one key of a
 * multiplatform-settings Settings store. Reading returns null when the key is absent. Assigning
 * null deletes the key instead of writing a value, so null and absent mean the same. Every getter
 * reads the store on each access and keeps no copy.
 */
package com.example.placeholder.settings

import com.russhwolf.settings.Settings

/**
 * Passing a different Settings, for example an in-memory one in tests, keeps these values apart
 * from the default store.
 */
class PrefManager(private val settings: Settings = Settings()) {
    /**
     * Stores the language tag exactly as given, and no format is checked here.
     */
    var languageTag: String?
        get() = settings.getStringOrNull(KEY_LANGUAGE)
        set(value) = settings.putNullable(KEY_LANGUAGE, value)

    var themeName: String?
        get() = settings.getStringOrNull(KEY_THEME)
        set(value) = settings.putNullable(KEY_THEME, value)

    var installationId: String?
        get() = settings.getStringOrNull(KEY_INSTALLATION_ID)
        set(value) = settings.putNullable(KEY_INSTALLATION_ID, value)

    /**
     * The key is written inline rather than as a constant, so the getter and setter must keep the
     * same string. Changing it leaves the old entry unread in storage.
     */
    var emergencyRecords: String?
        get() = settings.getStringOrNull("emergency_records_v1")
        set(value) = settings.putNullable("emergency_records_v1", value)

    /**
     * This property and scopedManualEventsOutbox use separate keys, "manual_events_outbox" and its
     * "_v2" form, so their contents are stored and cleared independently.
     */
    var manualEventsOutbox: String?
        get() = settings.getStringOrNull(KEY_MANUAL_EVENTS_OUTBOX)
        set(value) = settings.putNullable(KEY_MANUAL_EVENTS_OUTBOX, value)

    var scopedManualEventsOutbox: String?
        get() = settings.getStringOrNull(KEY_SCOPED_MANUAL_EVENTS_OUTBOX)
        set(value) = settings.putNullable(KEY_SCOPED_MANUAL_EVENTS_OUTBOX, value)

    var exitLocationExplanationOutbox: String?
        get() = settings.getStringOrNull(KEY_EXIT_LOCATION_EXPLANATION_OUTBOX)
        set(value) = settings.putNullable(KEY_EXIT_LOCATION_EXPLANATION_OUTBOX, value)

    var locationEventsOutbox: String?
        get() = settings.getStringOrNull(KEY_LOCATION_EVENTS_OUTBOX)
        set(value) = settings.putNullable(KEY_LOCATION_EVENTS_OUTBOX, value)

    /**
     * The run id and the last fix are stored apart, so clearing one leaves the other in place.
     */
    var activeLocationTrackingRunId: String?
        get() = settings.getStringOrNull(KEY_ACTIVE_LOCATION_TRACKING_RUN_ID)
        set(value) = settings.putNullable(KEY_ACTIVE_LOCATION_TRACKING_RUN_ID, value)

    var lastLocationTrackingFix: String?
        get() = settings.getStringOrNull(KEY_LAST_LOCATION_TRACKING_FIX)
        set(value) = settings.putNullable(KEY_LAST_LOCATION_TRACKING_FIX, value)

    /**
     * The same inline-key caution as for emergencyRecords applies here, to locationTrackingOwner
     * and to activeRunSnapshots.
     */
    var locationTrackingSnapshot: String?
        get() = settings.getStringOrNull("location_tracking_snapshot_v1")
        set(value) = settings.putNullable("location_tracking_snapshot_v1", value)

    var locationTrackingOwner: String?
        get() = settings.getStringOrNull("location_tracking_owner_v1")
        set(value) = settings.putNullable("location_tracking_owner_v1", value)

    /**
     * Each snapshot property holds one string, and every assignment replaces the whole stored
     * value.
     */
    var routeMapSnapshots: String?
        get() = settings.getStringOrNull(KEY_ROUTE_MAP_SNAPSHOTS)
        set(value) = settings.putNullable(KEY_ROUTE_MAP_SNAPSHOTS, value)

    var roadGeometrySnapshots: String?
        get() = settings.getStringOrNull(KEY_ROAD_GEOMETRY_SNAPSHOTS)
        set(value) = settings.putNullable(KEY_ROAD_GEOMETRY_SNAPSHOTS, value)

    var assignedRoutesSnapshots: String?
        get() = settings.getStringOrNull(KEY_ASSIGNED_ROUTES_SNAPSHOTS)
        set(value) = settings.putNullable(KEY_ASSIGNED_ROUTES_SNAPSHOTS, value)

    var todayRunsSnapshots: String?
        get() = settings.getStringOrNull(KEY_TODAY_RUNS_SNAPSHOTS)
        set(value) = settings.putNullable(KEY_TODAY_RUNS_SNAPSHOTS, value)

    var activeRunSnapshots: String?
        get() = settings.getStringOrNull("active_run_snapshots_v1")
        set(value) = settings.putNullable("active_run_snapshots_v1", value)

    var manualStudentCandidateSnapshots: String?
        get() = settings.getStringOrNull(KEY_MANUAL_STUDENT_CANDIDATE_SNAPSHOTS)
        set(value) = settings.putNullable(KEY_MANUAL_STUDENT_CANDIDATE_SNAPSHOTS, value)

    /**
     * Shared by every setter: for example, languageTag = null removes "language", while
     * languageTag = "de" stores it.
     */
    private fun Settings.putNullable(key: String, value: String?) {
        if (value == null) remove(key) else putString(key, value)
    }

    /**
     * These names are private and exist only here, but storage depends on the key strings
     * themselves.
     */
    private companion object {
        const val KEY_LANGUAGE = "language"
        const val KEY_THEME = "theme"
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_MANUAL_EVENTS_OUTBOX = "manual_events_outbox"
        const val KEY_SCOPED_MANUAL_EVENTS_OUTBOX = "manual_events_outbox_v2"
        const val KEY_EXIT_LOCATION_EXPLANATION_OUTBOX = "exit_location_explanation_outbox_v1"
        const val KEY_LOCATION_EVENTS_OUTBOX = "location_events_outbox"
        const val KEY_ACTIVE_LOCATION_TRACKING_RUN_ID = "active_location_tracking_run_id"
        const val KEY_LAST_LOCATION_TRACKING_FIX = "last_location_tracking_fix"
        const val KEY_ROUTE_MAP_SNAPSHOTS = "route_map_snapshots_v1"
        const val KEY_ROAD_GEOMETRY_SNAPSHOTS = "road_geometry_snapshots_v1"
        const val KEY_ASSIGNED_ROUTES_SNAPSHOTS = "assigned_routes_snapshots_v1"
        const val KEY_TODAY_RUNS_SNAPSHOTS = "today_runs_snapshots_v1"
        const val KEY_MANUAL_STUDENT_CANDIDATE_SNAPSHOTS = "manual_student_candidate_snapshots_v1"
    }
}
