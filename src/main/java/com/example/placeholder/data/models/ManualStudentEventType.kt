/*
 * Serializable kind of manual student event: boarding or exiting.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class ManualStudentEventType {
    Boarded,
    Exited
}
