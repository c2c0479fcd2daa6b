/*
 * Turns an error response body into a ParsedApiError, reading most fields first from a nested
 * "result" object and then from the top level. A blank body, a parse failure, a non-object root or
 * an unexpected value shape yields an empty ParsedApiError instead of throwing.
 */
package com.example.placeholder.data.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ApiErrorParser {

    fun parse(body: String, json: Json = networkJson): ParsedApiError {
        if (body.isBlank()) return ParsedApiError()

        return runCatching {
            val root = json.parseToJsonElement(body).jsonObject
            val result = root["result"]?.jsonObject

            val detail = result?.get("detail")?.jsonPrimitive?.contentOrNull
                ?: root["detail"]?.jsonPrimitive?.contentOrNull
            val title = result?.get("title")?.jsonPrimitive?.contentOrNull
                ?: root["title"]?.jsonPrimitive?.contentOrNull

            ParsedApiError(
                title = title,
                status = root["status"]?.jsonPrimitive?.intOrNull,
                detail = detail,
                code = result?.get("code")?.jsonPrimitive?.contentOrNull ?: root["code"]?.jsonPrimitive?.contentOrNull,
                message = result?.get("message")?.jsonPrimitive?.contentOrNull
                    ?: root["message"]?.jsonPrimitive?.contentOrNull
                    ?: detail
                    ?: title
                    ?: root["error"]?.jsonPrimitive?.contentOrNull,
                traceId = root["traceId"]?.jsonPrimitive?.contentOrNull,
                validationErrors = root["errors"]?.jsonObject?.mapValues { (_, value) ->
                    when (value) {
                        is JsonArray -> value.jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }
                        else -> listOfNotNull(value.jsonPrimitive.contentOrNull)
                    }
                }.orEmpty(),
            )
        }.getOrDefault(ParsedApiError())
    }
}
