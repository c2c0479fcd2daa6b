/*
 * Renders a compact status label as a rounded Surface that holds an icon and a text. The tone
 * picks a container and content color pair and, unless the caller passes an icon, a default icon.
 * The content color also tints the border. Colors come from MaterialTheme.colorScheme and the
 * amanakColors theme extension, so the badge follows whichever theme is active.
 */
package com.example.placeholder.ui.components.status

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.example.placeholder.ui.theme.AppRadius
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.ui.theme.amanakColors

@Composable
fun AppStatusBadge(
    text: String,
    tone: AppStatusTone,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null
) {
    val amanakColors = MaterialTheme.amanakColors
    // Success, Warning and Info read from amanakColors, while Error and Neutral use the standard
    // Material color scheme; the when covers every enum value, so a new tone will not compile
    // until it is mapped here.
    val (containerColor, contentColor) = when (tone) {
        AppStatusTone.Success -> amanakColors.successContainer to amanakColors.onSuccessContainer
        AppStatusTone.Warning -> amanakColors.warningContainer to amanakColors.onWarningContainer
        AppStatusTone.Error -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
        AppStatusTone.Info -> amanakColors.infoContainer to amanakColors.onInfoContainer
        AppStatusTone.Neutral -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // A caller-supplied icon always wins; Warning and Error share the same default icon, so
    // without a passed icon they differ only by color.
    val leadingIcon = icon ?: when (tone) {
        AppStatusTone.Success -> Icons.Default.CheckCircle
        AppStatusTone.Warning -> Icons.Default.Warning
        AppStatusTone.Error -> Icons.Default.Warning
        AppStatusTone.Info -> Icons.Default.Info
        AppStatusTone.Neutral -> Icons.Default.Edit
    }
    val shape = RoundedCornerShape(AppRadius.Full)

    // The border reuses the content color at 22% alpha, so it stays tied to the tone without
    // needing a separate color.
    Surface(
        modifier = modifier,
        color = containerColor,
        contentColor = contentColor,
        shape = shape,
        border = BorderStroke(1.dp, contentColor.copy(alpha = 0.22f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = AppSpacing.Sm, vertical = AppSpacing.Xs),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.Xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null description leaves the icon decorative, so the text alone carries the
            // meaning.
            Icon(imageVector = leadingIcon, contentDescription = null)
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
