/*
 * Shows one manual-boarding candidate as a card that is clickable as a whole. A tap calls onClick,
 * which receives no candidate, so the caller must already know which card was tapped. The name
 * sits on top, with a smaller detail line below.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.placeholder.data.models.ManualStudentCandidate
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage

/** A student who can be boarded though not expected on this run; the line under the name joins the known details. */
@Composable
fun ManualStudentCandidateCard(
    candidate: ManualStudentCandidate,
    language: AppLanguage,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(AppSpacing.Md)) {
            Text(candidate.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Null details are dropped before joining, and when student number, grade and class
            // are all null no second line is drawn. For example, number "S12", no grade and class
            // "3B" give "S12, 3B", with the Arabic comma in Arabic.
            listOfNotNull(candidate.studentNumber, candidate.gradeName, candidate.className)
                .takeIf { it.isNotEmpty() }
                ?.let {
                    Text(
                        text = it.joinToString(if (language == AppLanguage.ARABIC) "، " else ", "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
        }
    }
}
