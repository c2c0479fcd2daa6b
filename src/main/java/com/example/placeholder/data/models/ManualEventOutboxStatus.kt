/*
 * Serializable enum with four outbox states: Pending, Syncing, Synced and Failed.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class ManualEventOutboxStatus {
  Pending,
  Syncing,
  Synced,
  Failed,
}
