/*
 * Corner-radius scale in Dp.
 */
package com.example.placeholder.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object AppRadius {
    val Xs: Dp = 6.dp
    val Sm: Dp = 10.dp
    val Md: Dp = 14.dp
    val Lg: Dp = 20.dp
    /**
     * A rounded shape limits each radius to half the shorter side, so this value gives fully round
     * ends.
     */
    val Full: Dp = 999.dp
}
