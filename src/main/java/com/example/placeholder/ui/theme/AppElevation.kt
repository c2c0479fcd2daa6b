/*
 * Three shadow-depth steps in Dp: None at zero, Resting at 1, and Raised at 4.
 */
package com.example.placeholder.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AppElevation {
    val None: Dp = 0.dp
    val Resting: Dp = 1.dp
    val Raised: Dp = 4.dp
}
