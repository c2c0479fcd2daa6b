/*
 * Decodes the payload, the middle dot-separated segment of a JWT, as URL-safe Base64 JSON and
 * reads claims from it. Both functions repeat the same decode-and-parse steps, and any failure
 * gives an empty set or null instead of an exception.
 */
package com.example.placeholder.data.auth

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object JwtClaims {
    /**
     * Roles from the JWT payload claim `role` (string or array of strings).
     * Values are lowercased.
     */
    fun roles(accessToken: String): Set<String> {
        return try {
            // For "a.b.c" this takes "b"; a token with no dot returns an empty set.
            val payload = accessToken.split('.').getOrNull(1) ?: return emptySet()
            // Padding is optional because JWT segments usually leave out the trailing '='.
            val decoded = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(payload).decodeToString()
            val json = Json { ignoreUnknownKeys = true }
            val root = json.parseToJsonElement(decoded).jsonObject
            val element = root["role"] ?: return emptySet()
            // For example, "Admin" gives {"admin"}, and ["Admin", "admin"] collapses to {"admin"};
            // a JSON null entry is dropped.
            when (element) {
                is JsonArray -> element.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                is JsonPrimitive -> listOfNotNull(element.contentOrNull)
                else -> emptyList()
            }.map { it.lowercase() }.toSet()
        } catch (_: Throwable) {
            // This covers malformed Base64, invalid JSON, and a payload root that is not an
            // object.
            emptySet()
        }
    }

    /**
     * First non-blank display hint from common JWT claims (`name`, `preferred_username`, …).
     */
    fun displayName(accessToken: String): String? {
        return try {
            val payload = accessToken.split('.').getOrNull(1) ?: return null
            val decoded = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(payload).decodeToString()
            val json = Json { ignoreUnknownKeys = true }
            val root = json.parseToJsonElement(decoded).jsonObject
            // Lazy: claims after the first usable one are not inspected
            listOf("name", "preferred_username", "unique_name", "given_name")
                .asSequence()
                .mapNotNull { key ->
                    root[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                }
                .firstOrNull()
        } catch (_: Throwable) {
            // This also covers a listed claim that is an object or array, because jsonPrimitive
            // throws for it, so later claims are not tried.
            null
        }
    }
}
