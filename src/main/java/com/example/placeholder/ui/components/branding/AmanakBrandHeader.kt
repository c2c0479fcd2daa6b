/*
 * Builds a centered brand header that stacks the app logo mark above a bold "Amanak Supervisor"
 * wordmark, spaced by the small app spacing step. The compact flag is passed to both pieces,
 * shrinking the logo and choosing a smaller text style. The column replaces its children's
 * accessibility semantics with one description.
 */
package com.example.placeholder.ui.components.branding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.placeholder.ui.theme.AppSpacing

@Composable
fun AmanakBrandHeader(
    logoDescription: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    Column(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = logoDescription
        },
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The empty description is fine because the parent's semantics replace it; compact picks a
        // 44dp logo, otherwise 72dp.
        AppLogoMark(
            contentDescription = "",
            modifier = Modifier.size(if (compact) 44.dp else 72.dp)
        )
        AmanakWordmark(compact = compact)
    }
}

/**
 * Also usable without the header; its own semantics fix the spoken label to the brand text.
 */
@Composable
fun AmanakWordmark(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    textAlign: TextAlign? = null,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    Text(
        text = "Amanak Supervisor",
        modifier = modifier.clearAndSetSemantics {
            contentDescription = "Amanak Supervisor"
        },
        style = if (compact) {
            MaterialTheme.typography.titleLarge
        } else {
            MaterialTheme.typography.headlineSmall
        },
        color = color,
        fontWeight = FontWeight.Bold,
        textAlign = textAlign
    )
}
