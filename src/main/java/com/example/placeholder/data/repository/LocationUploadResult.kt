/*
 * Four named outcomes of a location upload; the enum carries no behaviour.
 */
package com.example.placeholder.data.repository

enum class LocationUploadResult {
    Uploaded,
    Queued,
    SkippedDuplicate,
    Inactive,
}
