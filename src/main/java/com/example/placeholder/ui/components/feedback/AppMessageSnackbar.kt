/*
 * Draws a Material 3 snackbar whose icon and colours follow the tone carried by AppMessageVisuals.
 * toneSnackbar takes the SnackbarData a snackbar host hands it and maps the tone to an icon plus
 * container and content colours. It adds an action button only when the visuals have an action
 * label, and it always adds a dismiss button drawn by dismissButtonContent. Both buttons call back
 * into the same SnackbarData through performAction or dismiss.
 */
package com.example.placeholder.ui.components.feedback

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

internal object AppMessageSnackbar {

	// Content of the dismiss button
	internal val dismissButtonContent: @Composable () -> Unit = {
		Text(
			"×",
			style = MaterialTheme.typography.titleLarge,
		)
	}

	/**
	 * The destructured triple holds the icon, the container colour and the content colour. The
	 * content colour is reused for the action and dismiss buttons so that all foreground parts
	 * match the chosen container.
	 */
	internal val toneSnackbar: @Composable (SnackbarData) -> Unit = { data: SnackbarData ->
		val visuals: AppMessageVisuals? = data.visuals as? AppMessageVisuals
		// Messages without app-specific visuals are shown as info
		val tone: AppMessageTone = visuals?.tone ?: AppMessageTone.Info
		val (icon: ImageVector, containerColor: Color, contentColor: Color) = when (tone) {
			AppMessageTone.Success -> Triple(
				Icons.Default.CheckCircle,
				MaterialTheme.colorScheme.secondaryContainer,
				MaterialTheme.colorScheme.onSecondaryContainer
			)
			AppMessageTone.Error -> Triple(
				Icons.Default.Error,
				MaterialTheme.colorScheme.errorContainer,
				MaterialTheme.colorScheme.onErrorContainer
			)
			AppMessageTone.Warning -> Triple(
				Icons.Default.Warning,
				MaterialTheme.colorScheme.tertiaryContainer,
				MaterialTheme.colorScheme.onTertiaryContainer
			)
			// Info uses the inverse surface roles, which are the colours Material 3 gives a
			// default snackbar.
			AppMessageTone.Info -> Triple(
				Icons.Default.Info,
				MaterialTheme.colorScheme.inverseSurface,
				MaterialTheme.colorScheme.inverseOnSurface
			)
		}
		val actionLabel: String? = data.visuals.actionLabel
		val action: (@Composable () -> Unit)? = if (actionLabel == null) {
			// A null action slot means Snackbar lays out no action button at all, rather than an
			// empty one.
			null
		} else {
			{
				// Keying remember on data keeps one click lambda across recompositions and makes a
				// new one when a different message is shown, so the click always reaches the
				// snackbar on screen.
				val onAction = remember(data) { data::performAction }
				TextButton(
					onClick = onAction,
					content = {
						Text(actionLabel)
					},
				)
			}
		}
		Snackbar(
			action = action,
			dismissAction = {
				val onDismiss = remember(data) { data::dismiss }
				IconButton(
					onClick = onDismiss,
					content = dismissButtonContent,
				)
			},
			containerColor = containerColor,
			contentColor = contentColor,
			actionContentColor = contentColor,
			dismissActionContentColor = contentColor,
		) {
			Row(
				modifier = Modifier.fillMaxWidth(),
				verticalAlignment = Alignment.CenterVertically,
			) {
				// With a null contentDescription, screen readers skip the icon and announce only
				// the message text.
				Icon(
					imageVector = icon,
					contentDescription = null,
				)
				Spacer(
					modifier = Modifier.width(10.dp),
				)
				// No maxLines is set, so a long message wraps within the row instead of being cut
				// off.
				Text(
					text = data.visuals.message,
					style = MaterialTheme.typography.bodyMedium,
				)
			}
		}
	}
}
