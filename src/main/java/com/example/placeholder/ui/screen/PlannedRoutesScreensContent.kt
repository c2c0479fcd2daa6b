/*
 * Supplies reusable composable pieces for the planned-routes screens: a 12 dp lazy-list spacer, a
 * bus icon, and a three-bar loading skeleton. Each is a mutable JVM field, so assigning a new
 * lambda changes what every later composition draws. The skeleton takes its colour and corner
 * shape from MaterialTheme, so it follows the active theme.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.placeholder.ui.theme.AppSpacing

internal object PlannedRoutesScreensContent {
  /**
   * The LazyItemScope receiver means this runs inside a lazy list's item block and adds a fixed 12
   * dp gap there.
   */
  @JvmField
  internal var sectionSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(12.dp))
  }

  /**
   * Null contentDescription keeps this icon out of accessibility announcements. Padding precedes
   * size, so it occupies 22 dp plus AppSpacing.Sm per side.
   */
  @JvmField
  internal var emptyRoutesIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.DirectionsBus,
      contentDescription = null,
      modifier = Modifier.padding(AppSpacing.Sm).size(22.dp)
    )
  }

  // Placeholder skeleton shown while content is loading
  @JvmField
  internal var skeletonLines: @Composable () -> Unit = {
    Column(
      modifier = Modifier.padding(AppSpacing.Lg),
      verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm)
    )
    { 
        // Bar widths of 62%, 42% and 76% give the lines different lengths. Each fraction applies
        // to the width left after the column's AppSpacing.Lg padding.
        Box(
          modifier = Modifier
                    .fillMaxWidth(0.62f)
                    .height(18.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small)
        )
        Box(
          modifier = Modifier
                    .fillMaxWidth(0.42f)
                    .height(14.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small)
        )
        // The shape passed to background rounds only the painted fill. The gap between bars comes
        // from spacedBy(AppSpacing.Sm), not from per-bar padding.
        Box(
          modifier = Modifier
                    .fillMaxWidth(0.76f)
                    .height(14.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small)
        )
    }
  }
}
