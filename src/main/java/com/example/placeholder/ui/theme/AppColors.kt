/*
 * Holds the raw color palette as Compose Color values: brand colors, a neutral scale, status
 * colors each with a soft variant, and a dark-theme set. Some entries are aliases of others rather
 * than their own literals, so changing the source value also changes every alias.
 */
package com.example.placeholder.ui.theme

import androidx.compose.ui.graphics.Color

object AppColors {
    val BrandBlue = Color(0xFF3661E3)
    /**
     * Navy and Neutral950 share the same literal but are separate values, so editing one leaves
     * the other unchanged.
     */
    val Navy = Color(0xFF0C111E)
    val SoftBlue = Color(0xFFF4F7FF)

    val Neutral0 = Color(0xFFFFFFFF)
    val Neutral50 = Color(0xFFF8FAFC)
    val Neutral100 = Color(0xFFF1F5F9)
    val Neutral200 = Color(0xFFE2E8F0)
    val Neutral300 = Color(0xFFCBD5E1)
    val Neutral500 = Color(0xFF64748B)
    val Neutral700 = Color(0xFF334155)
    val Neutral800 = Color(0xFF1E293B)
    val Neutral900 = Color(0xFF0F172A)
    val Neutral950 = Color(0xFF0C111E)

    val Success = Color(0xFF16835B)
    val SuccessSoft = Color(0xFFEAF8F2)
    val Warning = Color(0xFFB76A00)
    val WarningSoft = Color(0xFFFFF6E5)
    val Error = Color(0xFFC63A3A)
    val ErrorSoft = Color(0xFFFFF0F0)
    val Info = Color(0xFF2563EB)
    val InfoSoft = Color(0xFFEFF6FF)

    val DarkBackgroundDefault = Color(0xFF090E19)
    val DarkBackgroundSubtle = Color(0xFF0E1628)
    val DarkSurfaceDefault = Color(0xFF111827)
    val DarkSurfaceElevated = Color(0xFF172033)
    val DarkTextPrimary = Color(0xFFF8FAFC)
    val DarkTextSecondary = Color(0xFFCBD5E1)
    val DarkTextTertiary = Color(0xFF94A3B8)
    val DarkBorderDefault = Color(0xFF263247)
    val DarkBorderStrong = Color(0xFF3B4B64)
    /**
     * DarkActionPrimary reuses BrandBlue instead of a lighter dark-theme shade.
     */
    val DarkActionPrimary = BrandBlue
    /**
     * The hover and focus-ring colors share one literal but are not linked in code.
     */
    val DarkActionPrimaryHover = Color(0xFF9DB3FF)
    val DarkActionPrimaryPressed = Color(0xFF4E73EC)
    val DarkActionPrimarySubtle = Color(0xFF151F47)
    val DarkFocusRing = Color(0xFF9DB3FF)

    /**
     * These aliases resolve through other fields. For example, Blue resolves to DarkActionPrimary
     * and then to BrandBlue, and Teal and Mint are Success and SuccessSoft.
     */
    val Blue = DarkActionPrimary
    val Teal = Success
    val Mint = SuccessSoft
    val Amber = Warning
    val Danger = Error
}
