package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/** The run's latest reported position; the app reads none of its fields, so all are ignored. */
@Serializable
class AssignedTransportRunLocation
