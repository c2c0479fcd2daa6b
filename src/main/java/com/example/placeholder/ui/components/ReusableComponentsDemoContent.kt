/*
 * Keeps composable lambdas in fields of a singleton object, so each one is created once and the
 * same instance is reused. Three of them render ReusableComponentsDemo with identical bodies, and
 * two draw the Email and Lock icons.
 */
package com.example.placeholder.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Static lambda cache for [ReusableComponentsDemo]. */
internal object ReusableComponentsDemoContent {

  internal val statesPreviewContent: @Composable () -> Unit = {
    ReusableComponentsDemo()
  }

  internal val darkPreviewContent: @Composable () -> Unit = {
    ReusableComponentsDemo()
  }

  /**
   * A null content description makes accessibility services treat this icon as decorative.
   */
  internal val emailIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Email,
      null,
    )
  }

  internal val lockIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Lock,
      null,
    )
  }

  internal val rtlPreviewContent: @Composable () -> Unit = {
    ReusableComponentsDemo()
  }
}
