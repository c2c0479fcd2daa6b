/*
 * Holds the minimum and comfortable touch-target sizes as Dp values.
 */
package com.example.placeholder.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AppAccessibility {
    val MinimumTouchTarget: Dp = 44.dp
    val ComfortableTouchTarget: Dp = 48.dp
}
