package com.example.placeholder.data.network

/**
 * Outcome of a single session refresh attempt.
 */
public sealed interface RefreshResult {
  /**
   * The refresh succeeded.
   */
  data object Refreshed : RefreshResult

  /** The session can no longer be refreshed; [reason] tells why it ended. */
  data class DefinitivelyExpired(val reason: SessionEndReason) : RefreshResult

  /** Refreshing failed for now with [cause]. */
  data class TemporarilyUnavailable(val cause: Throwable) : RefreshResult

  /** The stored session changed while refreshing. */
  data object SessionChanged : RefreshResult
}
