/*
 * Renders a themed Material 3 button in one of five variants. AppButton first builds one shared
 * content lambda and one shape, then picks a filled Button, an OutlinedButton or a TextButton by
 * variant. Each branch applies the same sizing rule from AppButtonSize. AppButtonContent draws
 * either a spinner, with optional loading label, or an optional icon followed by the text.
 * AppPrimaryButton and AppSecondaryButton are presets that forward to AppButton with a fixed
 * variant.
 */
package com.example.placeholder.ui.components.button

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.placeholder.ui.theme.AppAccessibility
import com.example.placeholder.ui.theme.AppRadius

/**
 * Every branch passes enabled && !isLoading, so a loading button ignores taps even when enabled is
 * true, and it shows the branch's disabled colors while loading.
 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: AppButtonVariant = AppButtonVariant.Primary,
    size: AppButtonSize = AppButtonSize.Medium,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    loadingText: String? = null,
    leadingText: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    cornerRadius: Dp = AppRadius.Sm,
) {
    // Built once as a lambda so all three button branches draw identical inner content without
    // repeating the layout.
    val content: @Composable () -> Unit = {
        if (leadingText != null) {
            // The Row fills the width with SpaceBetween, so leadingText sits at the start edge and
            // the main label or spinner at the end edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(leadingText)
                AppButtonContent(
                    text = text,
                    isLoading = isLoading,
                    loadingText = loadingText,
                    leadingIcon = leadingIcon,
                    variant = variant
                )
            }
        } else {
            AppButtonContent(
                text = text,
                isLoading = isLoading,
                loadingText = loadingText,
                leadingIcon = leadingIcon,
                variant = variant
            )
        }
    }

    val shape = RoundedCornerShape(cornerRadius)

    // Primary, Secondary and Destructive share one filled Button and differ only in the colors
    // chosen below.
    when (variant) {
        AppButtonVariant.Primary,
        AppButtonVariant.Secondary,
        AppButtonVariant.Destructive -> {
            // The else arm cannot be reached inside this branch, but this when does not list every
            // enum value, so Kotlin requires it as an expression.
            val containerColor = when (variant) {
                AppButtonVariant.Primary -> MaterialTheme.colorScheme.primary
                AppButtonVariant.Secondary -> MaterialTheme.colorScheme.secondaryContainer
                AppButtonVariant.Destructive -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.primary
            }
            val contentColor = when (variant) {
                AppButtonVariant.Primary -> MaterialTheme.colorScheme.onPrimary
                AppButtonVariant.Secondary -> MaterialTheme.colorScheme.onSecondaryContainer
                AppButtonVariant.Destructive -> MaterialTheme.colorScheme.onError
                else -> MaterialTheme.colorScheme.onPrimary
            }

            // For Icon the modifier sets a square minimum of minimumHeight on both axes; every
            // other size fills the width and only sets a minimum height. When disabled or loading,
            // the colors fall back to surfaceVariant and onSurfaceVariant.
            Button(
                onClick = onClick,
                modifier = if (size == AppButtonSize.Icon) {
                    modifier.sizeIn(
                        minWidth = size.minimumHeight,
                        minHeight = size.minimumHeight
                    )
                } else {
                    modifier
                        .fillMaxWidth()
                        .heightIn(min = size.minimumHeight)
                },
                enabled = enabled && !isLoading,
                shape = shape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = containerColor,
                    contentColor = contentColor,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            ) { content() }
        }

        AppButtonVariant.Outline -> {
            // The border depends only on enabled, not on isLoading, so a loading outline button
            // that is still enabled keeps the outline-colored border.
            val borderColor = if (enabled) {
                MaterialTheme.colorScheme.outline
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }

            OutlinedButton(
                onClick = onClick,
                modifier = if (size == AppButtonSize.Icon) {
                    modifier.sizeIn(
                        minWidth = size.minimumHeight,
                        minHeight = size.minimumHeight
                    )
                } else {
                    modifier
                        .fillMaxWidth()
                        .heightIn(min = size.minimumHeight)
                },
                enabled = enabled && !isLoading,
                shape = shape,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface,
                    disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                ),
                border = BorderStroke(
                    width = 1.dp,
                    color = borderColor
                )
            ) { content() }
        }

        // The Ghost variant passes no colors, so TextButton keeps its default colors; only the
        // shape and sizing are customized.
        AppButtonVariant.Ghost -> {
            TextButton(
                onClick = onClick,
                modifier = if (size == AppButtonSize.Icon) {
                    modifier.sizeIn(
                        minWidth = size.minimumHeight,
                        minHeight = size.minimumHeight
                    )
                } else {
                    modifier
                        .fillMaxWidth()
                        .heightIn(min = size.minimumHeight)
                },
                enabled = enabled && !isLoading,
                shape = shape
            ) { content() }
        }
    }
}

/**
 * Text here is given no explicit color, so it takes the content color provided by the enclosing
 * button; contentColor below is applied only to the spinner.
 */
@Composable
private fun AppButtonContent(
    text: String,
    isLoading: Boolean,
    loadingText: String?,
    leadingIcon: (@Composable () -> Unit)?,
    variant: AppButtonVariant,
) {
    // The when lists all five variants, so no else is needed. For Outline, the spinner is drawn in
    // primary while the label text uses the button's onSurface.
    val contentColor = when (variant) {
        AppButtonVariant.Primary -> MaterialTheme.colorScheme.onPrimary
        AppButtonVariant.Secondary -> MaterialTheme.colorScheme.onSecondaryContainer
        AppButtonVariant.Destructive -> MaterialTheme.colorScheme.onError
        AppButtonVariant.Outline -> MaterialTheme.colorScheme.primary
        AppButtonVariant.Ghost -> MaterialTheme.colorScheme.primary
    }

    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isLoading) {
            // With a null loadingText the spinner is announced with the normal text, so screen
            // readers still get a label. For example, text "Save" with no loadingText is announced
            // as "Save".
            val contentDescriptionText = loadingText ?: text
            CircularProgressIndicator(
                modifier = Modifier
                    .size(20.dp)
                    .semantics {
                        contentDescription = contentDescriptionText
                    },
                color = contentColor,
                strokeWidth = 2.dp,
            )

            // Without loadingText only the 20dp spinner shows; the regular text is hidden while
            // loading.
            if (loadingText != null) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(loadingText)
            }
        } else {
            // The icon is followed by an 8dp gap before the text, and nothing is added when
            // leadingIcon is null.
            leadingIcon?.let {
                it()
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(text)
        }
    }
}

/**
 * Chooses both the button composable and its colors in AppButton, and the spinner color in
 * AppButtonContent.
 */
enum class AppButtonVariant { Primary, Secondary, Destructive, Outline, Ghost }

/**
 * Icon buttons keep the minimum touch target; every other size fills the width at the
 * comfortable one.
 */
enum class AppButtonSize(val minimumHeight: Dp) {
    /**
     * Medium is the only non-Icon size, so it is the one that fills the available width.
     */
    Medium(AppAccessibility.ComfortableTouchTarget),
    Icon(AppAccessibility.MinimumTouchTarget),
}

/**
 * Forwards with the default Medium size and no leading text or icon. Loading state and corner
 * radius are passed through by name.
 */
@Composable
fun AppPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    loadingText: String? = null,
    cornerRadius: Dp = AppRadius.Sm,
) = AppButton(text, onClick, modifier, AppButtonVariant.Primary, enabled = enabled, isLoading = isLoading, loadingText = loadingText, cornerRadius = cornerRadius)

/**
 * Exposes no enabled or loading parameters, so this button is always enabled, never shows a
 * spinner, and uses the default Medium size and corner radius.
 */
@Composable
fun AppSecondaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    AppButton(label, onClick, modifier, AppButtonVariant.Secondary)
