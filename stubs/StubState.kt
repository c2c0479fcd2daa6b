// Stand-in for the app's backend (the real service is not available here), written from the app's
// own callers in src/main/java/.../data. This file: the seed format, the in-memory state built from
// stubs/seed.json, and small JSON and geometry helpers.
package stubs

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

@Serializable class Tenant(val id: String, val schoolName: String, val roles: Map<String, List<String>>)
@Serializable class Account(
    val id: String, val countryCode: String, val phone: String, val password: String,
    val displayName: String, val memberships: Map<String, List<String>>,
)
@Serializable class Vehicle(val id: String, val tenantId: String, val displayName: String, val qrCode: String? = null, val requireQrScan: Boolean = false)
@Serializable class Driver(val id: String, val tenantId: String, val displayName: String)
@Serializable class Point(
    val servicePointId: String, val type: String, val usage: String, val source: String = "SchoolStaff",
    var status: String = "Confirmed", val latitude: Double, val longitude: Double,
    val description: String? = null, val locationGroupId: String? = null, var createdAtUtc: String = "",
)
@Serializable class Student(
    val id: String, val tenantId: String, val displayName: String, val studentNumber: String? = null,
    val gradeName: String? = null, val className: String? = null, val cardToken: String? = null,
    var pointRevision: Long = 1, val points: MutableList<Point> = mutableListOf(),
)
@Serializable class Plan(val id: String, val tenantId: String, val name: String, var status: String, val effectiveFrom: String, val effectiveTo: String, var publishedAtUtc: String? = null)
@Serializable class Stop(val id: String, val kind: String, val latitude: Double, val longitude: Double, val label: String? = null, val students: List<String> = emptyList(), var needsOrdering: Boolean = false)
@Serializable class PlannedRoute(
    val id: String, val planId: String, val name: String, val direction: String, var status: String,
    val vehicleId: String? = null, val driverId: String? = null, val supervisorId: String,
    val students: List<String>, var stops: MutableList<Stop>, val schedules: JsonArray = JsonArray(emptyList()),
    var stopsAreStale: Boolean = false, var approvedAtUtc: String? = null, var approvedBySupervisorId: String? = null,
    var stopRevision: Long = 1,
)
@Serializable class SeedRun(val id: String, val plannedRouteId: String, val startOffsetMinutes: Long, val origin: String = "Scheduled", val status: String = "Scheduled", val title: String? = null)
@Serializable class Rules(
    val startWindowBeforeMinutes: Long, val startWindowAfterMinutes: Long, val exitThresholdMeters: Double,
    val maximumAccuracyMeters: Double, val nfcDuplicateSeconds: Long, val runDurationMinutes: Long,
)
@Serializable class Seed(
    val rules: Rules, val tenants: List<Tenant>, val accounts: List<Account>, val vehicles: List<Vehicle>,
    val drivers: List<Driver>, val students: List<Student>, val plans: List<Plan>, val plannedRoutes: List<PlannedRoute>,
    val runs: List<SeedRun>, val appVersions: List<JsonObject>, val items: List<JsonObject>,
)

/** One student on a run's roster. */
class Rider(val studentId: String, val isExpected: Boolean, val sequence: Int?) {
    var state = "NotSeen"; var lastAt: Instant? = null; var exception = "None"; var reason: String? = null
    var lastEventId: String? = null; var assessment: JsonObject? = null
}

/** A recorded student event (manual or NFC); [result] is the first answer, replayed on retries. */
class StudentEvent(val id: String, val studentId: String, val type: String, val result: JsonObject, val assessment: JsonObject?)

class LiveRun(seed: SeedRun, val route: PlannedRoute, val tenantId: String, val serviceDate: String, loadedAt: Instant) {
    val id = seed.id
    val origin = seed.origin
    val title = seed.title
    val direction = if (route.direction == "Outbound") "ToSchool" else "FromSchool"
    val plannedStart: Instant = loadedAt.truncatedTo(ChronoUnit.MINUTES).plus(seed.startOffsetMinutes, ChronoUnit.MINUTES)
    val stops: List<Stop> = route.stops.toList()
    val stopRevision = route.stopRevision
    val riders = LinkedHashMap<String, Rider>().apply {
        stops.forEachIndexed { i, stop -> stop.students.forEach { put(it, Rider(it, true, i + 1)) } }
    }
    var status = seed.status
    var phase: String? = null
    var startedAt: Instant? = null
    var completedAt: Instant? = null
    var startReason: String? = null
    var completionReason: String? = null
    var qrVerifiedAt: Instant? = null
    var latestLocation: JsonObject? = null
    var version = 1L
    var updatedAt: Instant = loadedAt
    val events = HashMap<String, StudentEvent>()      // by clientEventId
    val eventsById = HashMap<String, StudentEvent>()
    val explanations = HashMap<String, JsonObject>()  // by student event id
    val pings = HashMap<String, JsonObject>()         // by clientEventId
    val delays = HashMap<String, JsonObject>()        // by clientEventId

    fun touch(now: Instant) { version++; updatedAt = now }
}

class RefreshRecord(val userId: String, val tenantId: String?, val sid: String, val expiresAt: Instant) { var used = false }
class Emergency(val id: String, val tenantId: String, val runId: String, val clientEventId: String, val occurredAt: String, val receivedAt: Instant, val snapshot: JsonObject, val location: JsonObject?) {
    var status = "New"; var version = 1L; var ackAt: Instant? = null; var ackBy: String? = null
    var resolvedAt: Instant? = null; var resolvedBy: String? = null; var note: String? = null; var falseAlarm = false
}
class Absence(val studentId: String, val serviceDate: String, val scope: String, var reason: String?, val submittedAt: Instant) {
    var changedAt = submittedAt; var active = true; var version = 1L
}
fun Absence.json() = obj("scope" to scope, "reason" to reason, "submittedAtUtc" to submittedAt, "lastChangedAtUtc" to changedAt, "version" to version)

/** A push device registration, readable from tests through [StubServer.pushDevices]. */
data class PushDevice(
    val id: String, val userAccountId: String, val tenantId: String, val installationId: String,
    val registrationToken: String, val platform: String, val application: String, val isActive: Boolean, val lastSeenAtUtc: String,
)

private val seedFormat = Json { ignoreUnknownKeys = true }

/** Everything the stub holds; rebuilt from the seed file by [StubServer.reset]. */
class StubState(seedFile: File, val now: Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)) {
    private val seed = seedFormat.decodeFromString(Seed.serializer(), seedFile.readText())
    val rules = seed.rules
    val today: String = LocalDate.now().toString()
    val tenants = seed.tenants.associateBy { it.id }
    val accounts = seed.accounts
    val vehicles = seed.vehicles.associateBy { it.id }
    val drivers = seed.drivers.associateBy { it.id }
    val students = seed.students.associateBy { it.id }
    val plans = seed.plans.associateBy { it.id }
    val routes = seed.plannedRoutes.associateBy { it.id }
    /** Settable, so a test can announce a newer or a required build. */
    var appVersions = seed.appVersions
    val items = seed.items
    val runs = LinkedHashMap<String, LiveRun>()
    val refreshTokens = HashMap<String, RefreshRecord>()
    val revokedSids = HashSet<String>()
    val negotiations = HashMap<String, Pair<String, String>>()
    val emergencies = ArrayList<Emergency>()
    val absences = LinkedHashMap<String, Absence>()
    val pushDevices = ArrayList<PushDevice>()

    init {
        students.values.forEach { s -> s.points.forEach { if (it.createdAtUtc.isEmpty()) it.createdAtUtc = now.minus(30, ChronoUnit.DAYS).toString() } }
        seed.runs.forEach { r ->
            val route = routes.getValue(r.plannedRouteId)
            val run = LiveRun(r, route, plans.getValue(route.planId).tenantId, today, now)
            if (run.status == "Completed") {
                run.startedAt = run.plannedStart
                run.completedAt = run.plannedStart.plus(rules.runDurationMinutes, ChronoUnit.MINUTES)
                run.phase = "DropOff"
                run.riders.values.forEach { it.state = "DroppedOff"; it.lastAt = run.completedAt }
            }
            runs[run.id] = run
        }
    }

    fun tenantOf(route: PlannedRoute) = plans.getValue(route.planId).tenantId
    fun permissions(user: Account, tenantId: String): List<String> =
        user.memberships[tenantId].orEmpty().flatMap { tenants[tenantId]?.roles?.get(it).orEmpty() }.distinct()

    /** The active absence of a student for a date that covers [direction] (ToSchool/FromSchool). */
    fun absence(studentId: String, date: String, direction: String): Absence? =
        listOf(direction, "WholeDay").firstNotNullOfOrNull { absences["$studentId|$date|$it"]?.takeIf(Absence::active) }
}

// ---- JSON helpers -------------------------------------------------------------------------------

fun newId(): String = UUID.randomUUID().toString()

fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(v.toString())
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> error("Cannot encode ${v::class}")
}

/** A JSON object of the pairs; null values are left out (the app decodes them as absent). */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to j(it.second) })

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject = this + obj(*pairs)
operator fun JsonObject.plus(other: JsonObject) = JsonObject(toMap() + other)
fun JsonElement.text(): String? = (this as? JsonPrimitive)?.contentOrNull

// ---- Geometry -----------------------------------------------------------------------------------

fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * r * asin(sqrt(a))
}

/** Road geometry as the app draws it: one Google-encoded polyline through the stops in order. */
fun roadGeometry(stops: List<Stop>, stopRevision: Long, updatedAt: Instant): JsonObject {
    val encoded = StringBuilder()
    var lastLat = 0; var lastLon = 0
    fun put(value: Int) {
        var v = if (value < 0) (value shl 1).inv() else value shl 1
        while (v >= 0x20) { encoded.append(((0x20 or (v and 0x1f)) + 63).toChar()); v = v shr 5 }
        encoded.append((v + 63).toChar())
    }
    stops.forEach { s ->
        val lat = (s.latitude * 1e5).roundToInt(); val lon = (s.longitude * 1e5).roundToInt()
        put(lat - lastLat); put(lon - lastLon); lastLat = lat; lastLon = lon
    }
    val meters = stops.zipWithNext { a, b -> distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude) }.sum()
    return obj(
        "status" to "Ready", "encoding" to "GoogleEncodedPolyline", "polylineSegments" to listOf(encoded.toString()),
        "distanceMeters" to meters.toLong(), "durationSeconds" to (meters / 8.0).toLong(),
        "stopRevision" to stopRevision, "updatedAtUtc" to updatedAt,
    )
}
