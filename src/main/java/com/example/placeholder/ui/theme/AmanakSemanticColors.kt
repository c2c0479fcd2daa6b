/*
 * Groups fifteen colors by role: surfaces, text, borders, primary-action states, focus, and status
 * colors each with a container and on-container pair.
 */
package com.example.placeholder.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * No parameter has a default, so every instance must supply all fifteen colors; copy can change a
 * single role.
 */
data class AmanakSemanticColors(
    val backgroundSubtle: Color,
    val textTertiary: Color,
    val borderStrong: Color,
    val actionPrimaryHover: Color,
    val actionPrimaryPressed: Color,
    val focusRing: Color,
    val success: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val warning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
    val info: Color,
    val infoContainer: Color,
    val onInfoContainer: Color
)
