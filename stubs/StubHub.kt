// Stand-in for the app's backend, written from the app's own caller data/realtime/
// RunAbsenceRealtimeClient.kt: the run-locations hub, speaking SignalR's JSON protocol over a
// WebSocket (handshake, record separator, invocations, completions, pings).
package stubs

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

private const val RS = '\u001E'
private fun record(message: JsonObject) = message.toString() + RS

class HubConnection(val userId: String, val tenantId: String) {
    val out = Channel<String>(Channel.UNLIMITED)
    val runs = HashSet<String>()
}

/** Connections and their run subscriptions; guarded by the stub's lock. */
class StubHub(private val stub: StubServer) {
    private val connections = HashSet<HubConnection>()

    /** POST hubs/run-locations/negotiate?negotiateVersion=1: a one-use token bound to the caller. */
    fun negotiate(request: Request): Any {
        val token = newId()
        request.st.negotiations[token] = request.me.user.id to request.me.tenantId
        return Raw(obj("negotiateVersion" to 1, "connectionId" to newId(), "connectionToken" to token,
            "availableTransports" to listOf(obj("transport" to "WebSockets", "transferFormats" to listOf("Text")))))
    }

    /** WS hubs/run-locations?id=<connection token>&access_token=<access token> */
    suspend fun session(ws: DefaultWebSocketServerSession) {
        val params = ws.call.request.queryParameters
        val connection = try {
            synchronized(stub.lock) {
                val caller = stub.verify(params["access_token"], stub.state)
                if (stub.state.negotiations.remove(params["id"].orEmpty()) != caller.user.id to caller.tenantId) fail(401, "Hub.UnknownConnection")
                HubConnection(caller.user.id, caller.tenantId).also { connections += it }
            }
        } catch (refused: Fail) {
            ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, refused.code))
            return
        }
        val writer = ws.launch { for (message in connection.out) ws.send(Frame.Text(message)) }
        val pinger = ws.launch { while (true) { delay(15_000); connection.out.send(record(obj("type" to 6))) } }
        var handshaken = false
        try {
            for (frame in ws.incoming) {
                if (frame !is Frame.Text) continue
                frame.readText().split(RS).filter(String::isNotBlank).forEach { raw ->
                    val message = runCatching { Json.parseToJsonElement(raw) as JsonObject }.getOrNull() ?: return@forEach
                    when {
                        !handshaken -> {
                            handshaken = true
                            val ok = message.str("protocol") == "json"
                            // An unsupported protocol only gets an error record here, and the
                            // connection stays open with later invocations still handled. A
                            // SignalR server, by contrast, closes the connection after a failed
                            // handshake. The handshake's version is not checked either.
                            connection.out.trySend(record(if (ok) obj() else obj("error" to "Only the json protocol is supported.")))
                        }
                        message.long("type") == 1L -> invoke(connection, message)
                        message.long("type") == 7L -> connection.out.close()
                    }
                }
            }
        } finally {
            synchronized(stub.lock) { connections -= connection }
            writer.cancel(); pinger.cancel()
        }
    }

    private fun invoke(connection: HubConnection, message: JsonObject) {
        val runId = (message["arguments"] as? JsonArray)?.firstOrNull()?.text()
        val error = synchronized(stub.lock) {
            when (message.str("target")) {
                "SubscribeToAssignedRun" -> {
                    val run = stub.state.runs[runId]
                    if (run == null || run.tenantId != connection.tenantId || run.route.supervisorId != connection.userId) "The run is not assigned to you."
                    else { connection.runs += run.id; null }
                }
                "UnsubscribeFromRun" -> { connection.runs -= runId.orEmpty(); null }
                else -> "Unknown hub method."
            }
        }
        message.str("invocationId")?.let { connection.out.trySend(record(obj("type" to 3, "invocationId" to it, "error" to error))) }
    }

    /** Sends an invocation to every connection subscribed to [runId]; called under the stub's lock. */
    fun broadcast(runId: String, target: String, argument: JsonObject) {
        val message = record(obj("type" to 1, "target" to target, "arguments" to listOf(argument)))
        connections.filter { runId in it.runs }.forEach { it.out.trySend(message) }
    }

    fun subscriberCount(runId: String): Int = synchronized(stub.lock) { connections.count { runId in it.runs } }
}
