/*
 * Composition local carrying the message host; null unless an ancestor provides one.
 */
package com.example.placeholder.ui.components.feedback

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAppMessageHost = staticCompositionLocalOf<AppMessageHostState?> { null }
