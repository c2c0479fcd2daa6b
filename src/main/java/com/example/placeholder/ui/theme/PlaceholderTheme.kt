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
 * The surfaceDim, surfaceBright and surfaceContainer roles are not set here, so light mode takes
 * them from lightColorScheme defaults rather than AppColors.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = AppColors.brandBlue,
    onPrimary = Color.White,
    primaryContainer = AppColors.softBlue,
    onPrimaryContainer = AppColors.navy,
    inversePrimary = Color(0xFFAEC2FF),
    secondary = AppColors.navy,
    onSecondary = Color.White,
    secondaryContainer = AppColors.neutral100,
    onSecondaryContainer = AppColors.navy,
    tertiary = AppColors.info,
    onTertiary = Color.White,
    background = AppColors.neutral50,
    onBackground = AppColors.navy,
    surface = Color.White,
    onSurface = AppColors.navy,
    surfaceVariant = AppColors.neutral100,
    onSurfaceVariant = AppColors.neutral700,
    surfaceTint = AppColors.brandBlue,
    outline = AppColors.neutral300,
    outlineVariant = AppColors.neutral200,
    error = AppColors.error,
    onError = Color.White,
    errorContainer = AppColors.errorSoft,
    onErrorContainer = AppColors.error,
    inverseSurface = AppColors.navy,
    inverseOnSurface = Color.White,
    scrim = AppColors.navy,
)

/**
 * Every surfaceContainer tier is set explicitly, so Material components that use container roles
 * stay on the AppColors dark surfaces.
 */
val AmanakDarkColorScheme: ColorScheme = darkColorScheme(
    primary = AppColors.darkActionPrimary,
    onPrimary = Color.White,
    primaryContainer = AppColors.darkActionPrimarySubtle,
    onPrimaryContainer = AppColors.darkTextPrimary,
    inversePrimary = AppColors.darkActionPrimaryPressed,
    secondary = AppColors.darkTextSecondary,
    onSecondary = AppColors.navy,
    secondaryContainer = AppColors.darkSurfaceElevated,
    onSecondaryContainer = AppColors.darkTextPrimary,
    tertiary = AppColors.darkFocusRing,
    onTertiary = AppColors.navy,
    background = AppColors.darkBackgroundDefault,
    onBackground = AppColors.darkTextPrimary,
    surface = AppColors.darkSurfaceDefault,
    onSurface = AppColors.darkTextPrimary,
    surfaceVariant = AppColors.darkSurfaceElevated,
    onSurfaceVariant = AppColors.darkTextSecondary,
    surfaceTint = AppColors.darkActionPrimary,
    surfaceDim = AppColors.darkBackgroundDefault,
    surfaceBright = AppColors.darkSurfaceElevated,
    surfaceContainerLowest = AppColors.darkBackgroundSubtle,
    surfaceContainerLow = AppColors.darkBackgroundSubtle,
    surfaceContainer = AppColors.darkSurfaceDefault,
    surfaceContainerHigh = AppColors.darkSurfaceElevated,
    surfaceContainerHighest = AppColors.darkSurfaceElevated,
    outline = AppColors.darkBorderStrong,
    outlineVariant = AppColors.darkBorderDefault,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF401B1B),
    onErrorContainer = Color(0xFFFFDAD6),
    inverseSurface = AppColors.darkTextPrimary,
    inverseOnSurface = AppColors.navy,
    scrim = Color.Black,
)

/**
 * The arguments are positional, so their order must match the AmanakSemanticColors constructor.
 * The dark set must keep the same order slot for slot.
 */
private val LightSemanticColors = AmanakSemanticColors(
    AppColors.softBlue,
    AppColors.neutral500,
    AppColors.neutral300,
    AppColors.brandBlue,
    AppColors.brandBlue,
    AppColors.brandBlue,
    AppColors.success,
    AppColors.successSoft,
    AppColors.success,
    AppColors.warning,
    AppColors.warningSoft,
    AppColors.warning,
    AppColors.info,
    AppColors.infoSoft,
    AppColors.info,
)

private val DarkSemanticColors = AmanakSemanticColors(
    AppColors.darkBackgroundSubtle,
    AppColors.darkTextTertiary,
    AppColors.darkBorderStrong,
    AppColors.darkActionPrimaryHover,
    AppColors.darkActionPrimaryPressed,
    AppColors.darkFocusRing,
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
 * Code read outside PlaceholderTheme gets the light set as the default. A static local recomposes
 * the whole subtree when its value changes, which is acceptable here because it only changes with
 * the theme.
 */
val LocalAmanakSemanticColors = staticCompositionLocalOf { LightSemanticColors }

/**
 * extraSmall and small share the xs radius.
 */
private val AmanakShapes = Shapes(
    extraSmall = RoundedCornerShape(AppRadius.xs),
    small = RoundedCornerShape(AppRadius.xs),
    medium = RoundedCornerShape(AppRadius.sm),
    large = RoundedCornerShape(AppRadius.md),
    extraLarge = RoundedCornerShape(AppRadius.lg),
)

val MaterialTheme.amanakColors: AmanakSemanticColors
    @Composable get() = LocalAmanakSemanticColors.current

@Composable
fun PlaceholderTheme(
    mode: ThemeMode,
    content: @Composable () -> Unit,
) {
    // SYSTEM reads the device setting during composition and follows it when it changes. LIGHT and
    // DARK ignore the device setting.
    val darkTheme = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

    // Semantic colors and the Material scheme must be chosen from the same darkTheme flag.
    // Otherwise custom tokens and Material components would mix light and dark palettes.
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
