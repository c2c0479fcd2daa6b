/*
 * Supplies the route map's fixed on-screen texts as composable lambdas. The lambdas are not
 * functions to call: an offline notice and three button labels. The button labels take a RowScope
 * receiver, matching the content slot of Material3 buttons, so they can be passed in directly. The
 * notice uses TextAlign.Start, which follows layout direction, so in a right-to-left layout it
 * lines up at the right edge. The texts are escaped string literals in the code, so changing
 * wording means editing this object.
 */
package com.example.placeholder.ui.components.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Singleton holder; members are internal, so only code in this module can use them, and each
 * lambda is created once and shared by every caller.
 */
object RouteMapViewTexts {
    /** Notice shown when only the saved route data can be displayed offline. */
    internal val offlineNotice: @Composable () -> Unit = {
        Text(
            text = "\u062a\u0638\u0647\u0631 \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0645\u0633\u0627\u0631 \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0629. \u0642\u062f \u0644\u0627 \u062a\u064f\u062d\u0645\u0651\u0644 \u0627\u0644\u062e\u0631\u064a\u0637\u0629 \u062a\u0641\u0627\u0635\u064a\u0644 \u062c\u062f\u064a\u062f\u0629 \u062f\u0648\u0646 \u0627\u062a\u0635\u0627\u0644.",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /** Label of the "my location" button. */
    internal val myLocationButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u0645\u0648\u0642\u0639\u064a")
    }

    /** Label of the "show full route" button. */
    internal val showFullRouteButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u0639\u0631\u0636 \u0627\u0644\u0645\u0633\u0627\u0631 \u0643\u0627\u0645\u0644\u064b\u0627")
    }

    /** Label of the retry button. */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629")
    }
}
