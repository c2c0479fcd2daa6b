/*
 * Keeps a live feed of student transport absence changes for one run over a SignalR-style hub,
 * reconnecting after failures. subscribe launches a loop in the caller's scope that calls connect
 * again and again. connect negotiates over HTTP, opens a websocket carrying the connection id and
 * session token, and sends the JSON handshake. After the handshake reply it subscribes to the run
 * and passes each parsed StudentTransportAbsenceUpdated invocation to onUpdate. When the socket
 * ends, it unsubscribes if it had subscribed, and the loop waits before the next attempt.
 */
package com.example.placeholder.data.realtime

import com.example.placeholder.data.models.StudentTransportAbsenceScope
import com.example.placeholder.data.network.ApiConfig
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.network.networkJson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.http.encodeURLParameter
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class RunAbsenceRealtimeClient(
    private val client: HttpClient,
    private val sessionManager: SessionManager
) : RunAbsenceRealtimeContract {

    /**
     * A blank run id throws before anything is launched. The returned handle cancels the loop job,
     * which also tears down an open socket inside connect.
     */
    override fun subscribe(
        scope: CoroutineScope,
        transportRunId: String,
        onUpdate: (StudentTransportAbsenceRealtimeUpdate) -> Unit
    ): RunAbsenceRealtimeSubscription {
        require(transportRunId.isNotBlank())
        val job = scope.launch {
            while (isActive) {
                try {
                    connect(transportRunId, onUpdate)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Connection failures are retried after the reconnect delay.
                }
                if (!isActive) break
                // connect also returns normally when there is no token or no connection id, so
                // those cases are retried on the same five-second cadence.
                delay(RECONNECT_DELAY_MILLIS)
            }
        }
        return RunAbsenceRealtimeSubscription { job.cancel() }
    }

    private suspend fun connect(
        transportRunId: String,
        onUpdate: (StudentTransportAbsenceRealtimeUpdate) -> Unit
    ) {
        // A missing or blank token ends this attempt before any request is made.
        val token = sessionManager.currentToken()
            ?.takeIf(String::isNotBlank)
            ?: return
        val negotiateResponse = client.post("hubs/run-locations/negotiate") {
            parameter("negotiateVersion", "1")
        }
        val negotiation = negotiateResponse.body<SignalRNegotiateResponse>()
        // connectionToken is preferred over connectionId; if both are absent or blank, the attempt
        // ends.
        val connectionId = (negotiation.connectionToken ?: negotiation.connectionId)
            ?.takeIf(String::isNotBlank)
            ?: return
        // Both values are URL-encoded into the query, e.g. base + "?id=abc&access_token=t%2Bk" for
        // id "abc" and token "t+k".
        val webSocketUrl = buildString {
            append(ApiConfig.webSocketUrl("hubs/run-locations"))
            append("?id=")
            append(connectionId.encodeURLParameter())
            append("&access_token=")
            append(token.encodeURLParameter())
        }
        // Guards against sending the subscribe invocation twice and decides whether the finally
        // block unsubscribes.
        var subscribed = false

        client.webSocket(urlString = webSocketUrl) {
            // The handshake asks for the JSON protocol, version 1, and like every outgoing message
            // it ends with the record separator.
            send(Frame.Text("""{"protocol":"json","version":1}${RECORD_SEPARATOR}"""))
            try {
                for (frame in incoming) {
                    if (frame !is Frame.Text) continue
                    // One text frame may hold several messages: "{a}␞{b}␞" splits into "{a}",
                    // "{b}" and an empty tail, which the filter drops.
                    frame.readText()
                        .split(RECORD_SEPARATOR)
                        .filter(String::isNotBlank)
                        .forEach { rawMessage ->
                            val message = runCatching {
                                // A message that is not valid JSON, or is not an object, is
                                // skipped without ending the connection.
                                networkJson.parseToJsonElement(rawMessage).jsonObject
                            }.getOrNull() ?: return@forEach
                            // Only the first untyped message triggers the subscription; later
                            // untyped ones fall through to the update parser, which returns null
                            // for them.
                            val messageType = message["type"]?.jsonPrimitive?.intOrNull
                            when {
                                // The handshake reply has no message type; subscribe once it arrives.
                                messageType == null && !subscribed -> {
                                    subscribed = true
                                    sendInvocation(
                                        session = this,
                                        invocationId = "1",
                                        target = "SubscribeToAssignedRun",
                                        arguments = JsonArray(listOf(JsonPrimitive(transportRunId)))
                                    )
                                }

                                else -> {
                                    // Anything other than a well-formed absence update, such as
                                    // pings or invocation results, yields null and is ignored.
                                    parseStudentTransportAbsenceUpdated(message)
                                        ?.let(onUpdate)
                                }
                            }
                        }
                }
            } finally {
                // Runs on normal close, error or cancellation. runCatching keeps a failed send on
                // a closing socket from replacing the exception that ended the session.
                if (subscribed) {
                    runCatching {
                        sendInvocation(
                            session = this,
                            invocationId = "2",
                            target = "UnsubscribeFromRun",
                            arguments = JsonArray(listOf(JsonPrimitive(transportRunId)))
                        )
                    }
                }
            }
        }
    }

    /**
     * Sends a type 1 invocation frame with the given id, target and arguments. The callers use the
     * fixed ids "1" and "2".
     */
    private suspend fun sendInvocation(
        session: DefaultClientWebSocketSession,
        invocationId: String,
        target: String,
        arguments: JsonArray
    ) {
        session.send(
            Frame.Text(
                buildJsonObject {
                    put("type", JsonPrimitive(1))
                    put("invocationId", JsonPrimitive(invocationId))
                    put("target", JsonPrimitive(target))
                    put("arguments", arguments)
                }.toString() + RECORD_SEPARATOR
            )
        )
    }

    private companion object {
        const val RECORD_SEPARATOR = '\u001E'
        const val RECONNECT_DELAY_MILLIS = 5_000L
    }
}

/**
 * Returns null unless the message is a type 1 invocation of StudentTransportAbsenceUpdated whose
 * first argument holds every field. For example, isActive "yes" fails toBooleanStrict, and a scope
 * that is not an exact enum constant name fails valueOf. The runCatching turns either failure into
 * null.
 */
internal fun parseStudentTransportAbsenceUpdated(message: JsonObject): StudentTransportAbsenceRealtimeUpdate? {
    val type = message["type"]?.jsonPrimitive?.intOrNull ?: return null
    if (type != 1) return null
    val target = message["target"]?.jsonPrimitive?.contentOrNull ?: return null
    if (target != "StudentTransportAbsenceUpdated") return null
    val arguments = message["arguments"]?.jsonArray ?: return null
    val payload = arguments.firstOrNull()?.jsonObject ?: return null

    return runCatching {
        StudentTransportAbsenceRealtimeUpdate(
            transportRunId = payload.requiredString("transportRunId"),
            studentId = payload.requiredString("studentId"),
            serviceDate = payload.requiredString("serviceDate"),
            scope = StudentTransportAbsenceScope.valueOf(payload.requiredString("scope")),
            isActive = payload["isActive"]
                ?.jsonPrimitive
                ?.content
                ?.toBooleanStrict()
                ?: return null,
            changedAtUtc = payload.requiredString("changedAtUtc"),
            version = payload["version"]
                ?.jsonPrimitive
                ?.longOrNull
                ?: return null
        )
    }.getOrNull()
}

/**
 * Throws when the key is absent, JSON null, or blank; parseStudentTransportAbsenceUpdated catches
 * this and returns null.
 */
private fun Map<String, JsonElement>.requiredString(key: String): String =
    this[key]
        ?.jsonPrimitive
        ?.contentOrNull
        ?.takeIf(String::isNotBlank)
        ?: throw IllegalArgumentException("Missing $key")
