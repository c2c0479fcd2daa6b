/*
 * Builds the app's Material 3 theme from a ThemeMode. PlaceholderTheme turns the mode into one
 * light-or-dark flag, and that same flag picks both the Material color scheme and the matching
 * AmanakSemanticColors set, so the two can't disagree. Shapes and typography stay the same in both
 * modes. Composables below the theme read the extra colors through MaterialTheme.amanakColors,
 * which is backed by LocalAmanakSemanticColors.
 */
package com.example.placeholder.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.example.placeholder.settings.ThemeMode

/**
 * Color roles not named here keep the default values from lightColorScheme.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = AppColors.BrandBlue,
    onPrimary = Color.White,
    primaryContainer = AppColors.SoftBlue,
    onPrimaryContainer = AppColors.Navy,
    inversePrimary = Color(0xFFAEC2FF),
    secondary = AppColors.Navy,
    onSecondary = Color.White,
    secondaryContainer = AppColors.Neutral100,
    onSecondaryContainer = AppColors.Navy,
    tertiary = AppColors.Info,
    onTertiary = Color.White,
    background = AppColors.Neutral50,
    onBackground = AppColors.Navy,
    surface = Color.White,
    onSurface = AppColors.Navy,
    surfaceVariant = AppColors.Neutral100,
    onSurfaceVariant = AppColors.Neutral700,
    surfaceTint = AppColors.BrandBlue,
    outline = AppColors.Neutral300,
    outlineVariant = AppColors.Neutral200,
    error = AppColors.Error,
    onError = Color.White,
    errorContainer = AppColors.ErrorSoft,
    onErrorContainer = AppColors.Error,
    inverseSurface = AppColors.Navy,
    inverseOnSurface = Color.White,
    scrim = AppColors.Navy,
)

/**
 * Unlike the light scheme, this one is public and sets the surfaceDim, surfaceBright and
 * surfaceContainer tiers explicitly. Its error roles use literal colors instead of AppColors
 * entries.
 */
val AmanakDarkColorScheme: ColorScheme = darkColorScheme(
    primary = AppColors.DarkActionPrimary,
    onPrimary = Color.White,
    primaryContainer = AppColors.DarkActionPrimarySubtle,
    onPrimaryContainer = AppColors.DarkTextPrimary,
    inversePrimary = AppColors.DarkActionPrimaryPressed,
    secondary = AppColors.DarkTextSecondary,
    onSecondary = AppColors.Navy,
    secondaryContainer = AppColors.DarkSurfaceElevated,
    onSecondaryContainer = AppColors.DarkTextPrimary,
    tertiary = AppColors.DarkFocusRing,
    onTertiary = AppColors.Navy,
    background = AppColors.DarkBackgroundDefault,
    onBackground = AppColors.DarkTextPrimary,
    surface = AppColors.DarkSurfaceDefault,
    onSurface = AppColors.DarkTextPrimary,
    surfaceVariant = AppColors.DarkSurfaceElevated,
    onSurfaceVariant = AppColors.DarkTextSecondary,
    surfaceTint = AppColors.DarkActionPrimary,
    surfaceDim = AppColors.DarkBackgroundDefault,
    surfaceBright = AppColors.DarkSurfaceElevated,
    surfaceContainerLowest = AppColors.DarkBackgroundSubtle,
    surfaceContainerLow = AppColors.DarkBackgroundSubtle,
    surfaceContainer = AppColors.DarkSurfaceDefault,
    surfaceContainerHigh = AppColors.DarkSurfaceElevated,
    surfaceContainerHighest = AppColors.DarkSurfaceElevated,
    outline = AppColors.DarkBorderStrong,
    outlineVariant = AppColors.DarkBorderDefault,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF401B1B),
    onErrorContainer = Color(0xFFFFDAD6),
    inverseSurface = AppColors.DarkTextPrimary,
    inverseOnSurface = AppColors.Navy,
    scrim = Color.Black,
)

/**
 * The arguments are positional, and every one is a Color, so a swapped pair still compiles but
 * shows the wrong role. The order must match the AmanakSemanticColors constructor. The last nine
 * entries form three groups, such as Success, SuccessSoft, Success.
 */
private val LightSemanticColors = AmanakSemanticColors(
    AppColors.SoftBlue,
    AppColors.Neutral500,
    AppColors.Neutral300,
    AppColors.BrandBlue,
    AppColors.BrandBlue,
    AppColors.BrandBlue,
    AppColors.Success,
    AppColors.SuccessSoft,
    AppColors.Success,
    AppColors.Warning,
    AppColors.WarningSoft,
    AppColors.Warning,
    AppColors.Info,
    AppColors.InfoSoft,
    AppColors.Info,
)

/**
 * Each position here must stand for the same role as the same position in LightSemanticColors,
 * because the theme switches between the two lists as whole units.
 */
private val DarkSemanticColors = AmanakSemanticColors(
    AppColors.DarkBackgroundSubtle,
    AppColors.DarkTextTertiary,
    AppColors.DarkBorderStrong,
    AppColors.DarkActionPrimaryHover,
    AppColors.DarkActionPrimaryPressed,
    AppColors.DarkFocusRing,
    Color(0xFF65D5A6),
    Color(0xFF123B2E),
    Color(0xFFA7F3D0),
    Color(0xFFFFC66D),
    Color(0xFF452E0B),
    Color(0xFFFFDDA1),
    Color(0xFF93C5FD),
    Color(0xFF172E52),
    Color(0xFFBFDBFE),
)

/**
 * This is a static local, so providing a new value recomposes the whole subtree under the
 * provider. That is acceptable because the value only changes when the theme flips. Code read
 * outside PlaceholderTheme gets the light set instead of failing.
 */
val LocalAmanakSemanticColors = staticCompositionLocalOf { LightSemanticColors }

/**
 * extraSmall and small share the Xs radius.
 */
private val AmanakShapes = Shapes(
    extraSmall = RoundedCornerShape(AppRadius.Xs),
    small = RoundedCornerShape(AppRadius.Xs),
    medium = RoundedCornerShape(AppRadius.Sm),
    large = RoundedCornerShape(AppRadius.Md),
    extraLarge = RoundedCornerShape(AppRadius.Lg),
)

/**
 * Defined on MaterialTheme so call sites read like MaterialTheme.colorScheme.
 */
val MaterialTheme.amanakColors: AmanakSemanticColors
    @Composable get() = LocalAmanakSemanticColors.current

@Composable
fun PlaceholderTheme(
    mode: ThemeMode,
    content: @Composable () -> Unit,
) {
    // With SYSTEM, the flag follows the device setting on each recomposition. For example, if the
    // device switches to dark, the flag becomes true and both color sets change together.
    val darkTheme = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

    // The provider wraps MaterialTheme so that content sees both the semantic colors and the
    // Material scheme for the same mode.
    CompositionLocalProvider(
        LocalAmanakSemanticColors provides if (darkTheme) DarkSemanticColors else LightSemanticColors,
    ) {
        MaterialTheme(
            colorScheme = if (darkTheme) AmanakDarkColorScheme else LightColorScheme,
            shapes = AmanakShapes,
            typography = amanakTypography,
            content = content,
        )
    }
}
