/*
 * Builds the app-wide Typography by taking Material 3's default type scale and replacing the font
 * family of all fifteen styles with one Cairo FontFamily, leaving sizes, weights, line heights and
 * spacing at their defaults.
 */
package com.example.placeholder.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import com.example.placeholder.sharedui.R

/**
 * Created once and shared by every style below.
 */
private val Cairo = FontFamily(Font(R.font.cairo_variable))

/**
 * The Material 3 type scale with every style set in Cairo, which covers Arabic and Latin.
 */
val amanakTypography: Typography = Typography().run {
    // run makes the default Typography the receiver, so each name on the right is that default
    // style, and copy changes only its fontFamily.
    copy(
        displayLarge = displayLarge.copy(fontFamily = Cairo),
        displayMedium = displayMedium.copy(fontFamily = Cairo),
        displaySmall = displaySmall.copy(fontFamily = Cairo),
        headlineLarge = headlineLarge.copy(fontFamily = Cairo),
        headlineMedium = headlineMedium.copy(fontFamily = Cairo),
        headlineSmall = headlineSmall.copy(fontFamily = Cairo),
        titleLarge = titleLarge.copy(fontFamily = Cairo),
        titleMedium = titleMedium.copy(fontFamily = Cairo),
        titleSmall = titleSmall.copy(fontFamily = Cairo),
        bodyLarge = bodyLarge.copy(fontFamily = Cairo),
        bodyMedium = bodyMedium.copy(fontFamily = Cairo),
        bodySmall = bodySmall.copy(fontFamily = Cairo),
        labelLarge = labelLarge.copy(fontFamily = Cairo),
        labelMedium = labelMedium.copy(fontFamily = Cairo),
        labelSmall = labelSmall.copy(fontFamily = Cairo),
    )
}
