/*
 * Spacing scale in Dp, from Xs at 4 to Huge at 48. Every step is a multiple of 4, matching
 * AppTokenValues.GridDp.
 */
package com.example.placeholder.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AppSpacing {
    val Xs: Dp = 4.dp
    val Sm: Dp = 8.dp
    val Md: Dp = 12.dp
    val Lg: Dp = 16.dp
    val Xl: Dp = 20.dp
    val Xxl: Dp = 24.dp
    val Xxxl: Dp = 32.dp
    val Huge: Dp = 48.dp
}
