// Stand-in for the app's backend (the real service is not available here), written from the app's
// own callers in src/main/java/.../data (api/, auth/, repository/, realtime/) and notifications/.
// It serves HTTPS for the production host name with a self-signed certificate made at start; the
// JVM that runs the app maps that name to this machine (stubs/hosts) and trusts [trustStoreFile].
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** An error answer: the status, and the code and message ApiErrorParser reads. */
class Fail(val status: Int, val code: String, message: String = code, val errors: Map<String, List<String>>? = null) : Exception(message)

fun fail(status: Int, code: String, message: String = code): Nothing = throw Fail(status, code, message)
fun invalid(field: String, message: String): Nothing = throw Fail(400, "Request.Invalid", message, mapOf(field to listOf(message)))

/** A reply sent as it is, without the `{"data": …}` envelope. */
class Raw(val json: JsonElement)

/** The signed-in caller: a school session has a tenant id, an account session has "". */
class Caller(val user: Account, val tenantId: String, val sid: String, val permissions: List<String>) {
    fun require(permission: String, code: String) {
        if (permission !in permissions) fail(403, code, "The session lacks the permission $permission.")
    }
}

/** One request as the handlers see it; handlers run under the stub's lock. */
class Request(val stub: StubServer, val st: StubState, val call: ApplicationCall, val body: JsonObject, private val caller: Caller?) {
    val now: Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    val account: Caller get() = caller ?: fail(401, "Authentication.TokenMissing")
    val me: Caller get() = account.takeIf { it.tenantId.isNotEmpty() } ?: fail(403, "Authentication.TenantSessionRequired", "Choose a school first.")
    fun path(name: String): String = call.parameters[name] ?: fail(404, "NotFound")
    fun query(name: String): String? = call.request.queryParameters[name]
    fun text(key: String): String = body.str(key)?.takeIf { it.isNotBlank() } ?: invalid(key, "$key is required.")
    fun page(max: Int = 100): Pair<Int, Int> {
        val number = query("PageNumber")?.toIntOrNull() ?: 1
        val size = query("PageSize")?.toIntOrNull() ?: 20
        if (number < 1 || size !in 1..max) invalid("PageSize", "PageNumber must be at least 1 and PageSize 1 to $max.")
        return number to size
    }
}

fun <T> paged(all: List<T>, page: Pair<Int, Int>, map: (T) -> Any?) = obj(
    "items" to all.drop((page.first - 1) * page.second).take(page.second).map(map),
    "pageNumber" to page.first, "pageSize" to page.second, "totalCount" to all.size,
    "totalPages" to (all.size + page.second - 1) / page.second,
)

class StubServer private constructor(private val seedFile: File) {
    /** Lifetime of new access tokens; a test may shorten it to make the app refresh. */
    @Volatile var accessTokenLifetimeSeconds = 900L
    @Volatile var refreshTokenLifetimeSeconds = 30L * 24 * 3600
    internal val lock = Any()
    internal var state = StubState(seedFile)
    private val secret = ByteArray(32).also(SecureRandom()::nextBytes)
    internal val hub = StubHub(this)
    private lateinit var server: EmbeddedServer<*, *>

    /** e.g. https://api.example-app.example:8443/ */
    lateinit var baseHost: String
        private set

    /** A PKCS12 trust store (password [PASSWORD]) holding only the stub's certificate. */
    lateinit var trustStoreFile: File
        private set

    /** Reseeds all state from the seed file; access tokens already issued stay valid. */
    fun reset() = synchronized(lock) { state = StubState(seedFile) }

    fun stop() = server.stop(100, 1_000)

    val pushDevices: List<PushDevice> get() = synchronized(lock) { state.pushDevices.toList() }

    /** A parent's absence report (outside the app): sets it and tells the hub's subscribers. */
    fun setAbsence(studentId: String, scope: String, isActive: Boolean = true, reason: String? = null, serviceDate: String? = null): JsonObject =
        synchronized(lock) {
            val st = state
            val date = serviceDate ?: st.today
            val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
            if (studentId !in st.students) fail(404, "Student.NotFound")
            if (scope !in setOf("ToSchool", "FromSchool", "WholeDay")) invalid("scope", "scope is ToSchool, FromSchool or WholeDay.")
            val key = "$studentId|$date|$scope"
            val absence = st.absences.getOrPut(key) { Absence(studentId, date, scope, reason, now).also { it.version = 0 } }
            absence.active = isActive; absence.reason = reason; absence.changedAt = now; absence.version++
            val runs = st.runs.values.filter { it.serviceDate == date && studentId in it.riders && (scope == "WholeDay" || scope == it.direction) }
            runs.forEach { run ->
                run.touch(now)
                hub.broadcast(run.id, "StudentTransportAbsenceUpdated", obj(
                    "transportRunId" to run.id, "studentId" to studentId, "serviceDate" to date, "scope" to scope,
                    "isActive" to isActive, "changedAtUtc" to now, "version" to absence.version,
                ))
            }
            obj("studentId" to studentId, "serviceDate" to date, "scope" to scope, "isActive" to isActive,
                "version" to absence.version, "notifiedRunIds" to runs.map { it.id })
        }

    // ---- tokens ---------------------------------------------------------------------------------

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun sign(data: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    /** A token pair for an account session (tenantId null) or a school session, as TokenPair reads it. */
    internal fun issue(st: StubState, user: Account, tenantId: String?, sid: String = newId()): JsonObject {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val accessExpires = now.plusSeconds(accessTokenLifetimeSeconds)
        val refreshExpires = now.plusSeconds(refreshTokenLifetimeSeconds)
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64(obj(
            "sub" to user.id, "sid" to sid, "tid" to tenantId, "scope" to if (tenantId == null) "account" else "tenant",
            "role" to tenantId?.let { user.memberships[it] }, "name" to user.displayName,
            "iat" to now.epochSecond, "exp" to accessExpires.epochSecond, "jti" to newId(),
        ).toString().toByteArray())
        val refreshToken = b64(ByteArray(32).also(SecureRandom()::nextBytes))
        st.refreshTokens[refreshToken] = RefreshRecord(user.id, tenantId, sid, refreshExpires)
        return obj(
            "accessToken" to "$header.$payload.${b64(sign("$header.$payload"))}", "accessTokenExpiresAtUtc" to accessExpires,
            "refreshToken" to refreshToken, "refreshTokenExpiresAtUtc" to refreshExpires,
            "permissions" to (tenantId?.let { st.permissions(user, it) } ?: emptyList()),
        )
    }

    /** Checks a bearer token: signature, expiry, revocation; 401 with the app's error body otherwise. */
    internal fun verify(token: String?, st: StubState): Caller {
        if (token.isNullOrBlank()) fail(401, "Authentication.TokenMissing", "An access token is required.")
        val parts = token.split('.')
        val claims = runCatching {
            check(parts.size == 3 && MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}"), Base64.getUrlDecoder().decode(parts[2])))
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))) as JsonObject
        }.getOrNull() ?: fail(401, "Authentication.InvalidToken", "The access token is not valid.")
        if ((claims.long("exp") ?: 0) <= Instant.now().epochSecond) fail(401, "Authentication.TokenExpired", "The access token has expired.")
        if (claims.str("sid") in st.revokedSids) fail(401, "Authentication.SessionRevoked", "The session has ended.")
        val user = st.accounts.find { it.id == claims.str("sub") } ?: fail(401, "Authentication.InvalidToken", "Unknown account.")
        val tenantId = claims.str("tid") ?: ""
        if (tenantId.isNotEmpty() && tenantId !in user.memberships) fail(401, "Authentication.TenantAccessDenied", "No longer a member of this school.")
        return Caller(user, tenantId, claims.str("sid")!!, if (tenantId.isEmpty()) emptyList() else st.permissions(user, tenantId))
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    private suspend fun ApplicationCall.answer(auth: Boolean, block: Request.() -> Any?) {
        val result = try {
            val text = if (request.httpMethod in setOf(HttpMethod.Get, HttpMethod.Delete)) "" else receiveText()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text) as? JsonObject ?: invalid("body", "A JSON object is expected.")
            synchronized(lock) {
                val st = state
                val caller = if (auth) verify(request.header(HttpHeaders.Authorization)?.removePrefix("Bearer ")?.trim(), st) else null
                Request(this@StubServer, st, this, body, caller).block()
            }
        } catch (e: Fail) {
            if (e.status == 401) response.header(HttpHeaders.WWWAuthenticate, "Bearer error=\"invalid_token\"")
            respondText(problem(e).toString(), ContentType.Application.Json, HttpStatusCode.fromValue(e.status))
            return
        } catch (e: SerializationException) {
            respondText(problem(Fail(400, "Request.InvalidJson", "The body is not valid JSON.")).toString(), ContentType.Application.Json, HttpStatusCode.BadRequest)
            return
        }
        when (result) {
            null -> respond(HttpStatusCode.NoContent)
            is Raw -> respondText(result.json.toString(), ContentType.Application.Json)
            else -> respondText(obj("data" to result).toString(), ContentType.Application.Json)
        }
    }

    private fun problem(e: Fail) = obj(
        "title" to HttpStatusCode.fromValue(e.status).description, "status" to e.status, "detail" to e.message,
        "code" to e.code, "traceId" to newId().replace("-", ""), "errors" to e.errors,
    )

    private fun Route.on(method: HttpMethod, path: String, auth: Boolean = true, block: Request.() -> Any?) {
        route(path, method) { handle { call.answer(auth, block) } }
    }

    private fun launch(port: Int) {
        val keyStore = System.getProperties().computeIfAbsent("stubs.keyStore") {
            buildKeyStore { certificate(ALIAS) { password = PASSWORD; domains = listOf(HOST, "localhost"); daysValid = 30 } }
        } as KeyStore
        trustStoreFile = File.createTempFile("stub-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry(ALIAS, keyStore.getCertificate(ALIAS)) }
            .let { trust -> trustStoreFile.outputStream().use { trust.store(it, PASSWORD.toCharArray()) } }
        server = embeddedServer(Netty, configure = {
            enableHttp2 = false // HTTP/1.1 only, as on a plain reverse proxy
            sslConnector(keyStore, ALIAS, { PASSWORD.toCharArray() }, { PASSWORD.toCharArray() }) {
                host = InetAddress.getLoopbackAddress().hostAddress
                this.port = port
            }
        }) {
            install(WebSockets)
            routing {
                val get = HttpMethod.Get; val post = HttpMethod.Post
                val run = "/api/transport-runs/{id}"
                on(post, "/api/auth/login", auth = false) { login() }
                on(post, "/api/auth/refresh", auth = false) { refresh() }
                on(post, "/api/auth/tenant-session") { tenantSession() }
                on(post, "/api/auth/logout", auth = false) { logout() }
                on(post, "/api/mobile-app-versions/check", auth = false) { checkAppVersion() }
                on(post, "/v1/example/items", auth = false) { exampleItems() }
                on(get, "/api/transport-runs/today") { todayRuns() }
                on(get, "/api/transport-runs/active") { activeRun() }
                on(get, run) { runSnapshot() }
                on(get, "$run/assigned-details") { assignedDetails() }
                on(post, "$run/start") { startRun() }
                on(post, "$run/delay-notices") { delayNotice() }
                on(post, "$run/student-events/manual") { manualEvent() }
                on(post, "$run/nfc-taps") { nfcTap() }
                on(post, "$run/student-events/{eventId}/exit-location-explanation") { recordExplanation() }
                on(get, "$run/student-events/{eventId}/exit-location-explanation") { getExplanation() }
                on(get, "$run/manual-student-candidates") { manualCandidates() }
                on(post, "$run/locations") { recordLocation() }
                on(get, "$run/completion-requirements") { completionRequirements() }
                on(post, "$run/complete") { completeRun() }
                on(post, "$run/emergencies") { raiseEmergency() }
                on(get, "$run/emergencies/open") { openEmergency() }
                on(get, "/api/transport-emergencies/{emergencyId}") { emergencyDetails() }
                on(post, "/api/offline-events/batch") { offlineEvents() }
                on(get, "/api/planned-routes/my-assigned") { assignedRoutes() }
                on(get, "/api/planned-routes/my-assigned/{id}") { assignedRoute() }
                on(post, "/api/planned-routes/{id}/prepare") { prepareRoute() }
                on(HttpMethod.Patch, "/api/planned-routes/{id}/stops/{stopId}/position") { moveStop() }
                on(post, "/api/planned-routes/{id}/approve") { approveRoute() }
                on(get, "/api/students/{id}/transport/service-points") { servicePoints() }
                on(post, "/api/students/{id}/transport/service-points") { registerPoint() }
                on(HttpMethod.Put, "/api/students/{id}/transport/service-points/{pointId}") { replacePoint() }
                on(post, "/api/notifications/devices") { registerDevice() }
                on(HttpMethod.Delete, "/api/notifications/devices/{id}") { deactivateDevice() }
                on(post, "/hubs/run-locations/negotiate") { hub.negotiate(this) }
                webSocket("/hubs/run-locations") { hub.session(this) }
                // The stub's own control calls (not part of the backend the app knows).
                on(post, "/stub/reset", auth = false) { reset(); null }
                on(post, "/stub/absences", auth = false) {
                    setAbsence(text("studentId"), text("scope"), body.bool("isActive") ?: true, body.str("reason"), body.str("serviceDate"))
                }
                on(post, "/stub/emergencies/{emergencyId}", auth = false) { updateEmergency() }
            }
        }.start(wait = false)
        baseHost = "https://$HOST:${runBlocking { server.engine.resolvedConnectors().first().port }}/"
    }

    companion object {
        const val HOST = "api.example-app.example"
        const val ALIAS = "stub"
        const val PASSWORD = "stub-pass"

        /** Starts the stub on [port] (0 picks a free one) with the seed from stubs/seed.json. */
        fun start(port: Int = 0): StubServer =
            StubServer(File(System.getProperty("stub.seed") ?: "stubs/seed.json").absoluteFile).apply { launch(port) }
    }
}
