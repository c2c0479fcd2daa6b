package com.example.placeholder.data.network

import kotlinx.serialization.json.Json

/** The JSON format of every request and response: extra response keys are ignored. */
internal val networkJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
}
