package com.example.placeholder.data.realtime

import com.example.placeholder.data.models.StudentTransportAbsenceScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Yields null unless the message is a type 1 invocation of StudentTransportAbsenceUpdated whose
 * first argument holds every field in valid form.
 */
internal fun parseStudentTransportAbsenceUpdated(message: JsonObject): StudentTransportAbsenceRealtimeUpdate? {
    val type = message["type"]?.jsonPrimitive?.intOrNull ?: return null
    if (type != 1) return null
    val target = message["target"]?.jsonPrimitive?.contentOrNull ?: return null
    if (target != "StudentTransportAbsenceUpdated") return null
    val arguments = message["arguments"]?.jsonArray ?: return null
    val payload = arguments.firstOrNull()?.jsonObject ?: return null

    // A throw from requiredString or an unknown scope name in valueOf becomes null. Each inline
    // return null exits the whole function.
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
 * A blank value counts as missing and throws like an absent key.
 */
private fun Map<String, JsonElement>.requiredString(key: String): String =
    this[key]
        ?.jsonPrimitive
        ?.contentOrNull
        ?.takeIf(String::isNotBlank)
        ?: throw IllegalArgumentException("Missing $key")
