package com.example.placeholder.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Static lambda cache for [ReusableComponentsDemo]. */
internal object ComposableSingletonsReusableComponentsDemo {

  /**
   * Each value is created once with the object, so callers reuse the same lambda instance instead
   * of building one per composition.
   */
  internal val lambda_847577487: @Composable () -> Unit = {
    ReusableComponentsDemo()
  }

  internal val lambda_1853404451: @Composable () -> Unit = {
    ReusableComponentsDemo()
  }

  /**
   * A null content description gives the icon no accessibility label.
   */
  internal val lambda_218251336: @Composable () -> Unit = {
    Icon(
      Icons.Default.Email,
      null,
    )
  }

  internal val lambda_729814639: @Composable () -> Unit = {
    Icon(
      Icons.Default.Lock,
      null,
    )
  }

  internal val lambda_824085487: @Composable () -> Unit = {
    ReusableComponentsDemo()
  }
}
