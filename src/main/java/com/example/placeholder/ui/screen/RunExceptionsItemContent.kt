/*
 * Draws one card for the student at a given index of the held list, and tapping the card sends
 * that student's id to the map-selection callback. Inside, a column stacks these parts in order:
 * the display name, an optional off-stop warning, an optional new-to-route badge, an exception
 * message and an optional exception reason. Each fixed label is picked by the language field, with
 * Arabic text for ARABIC and English text for any other value.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.placeholder.data.models.ActiveTransportRunStudentDetails
import com.example.placeholder.ui.components.status.AppStatusBadge
import com.example.placeholder.ui.components.status.AppStatusTone
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.ui.theme.amanakColors
import com.example.placeholder.utils.AppLanguage

/**
 * The list, callback and language are bound once at construction, so each call only needs an
 * index; the list is held by reference.
 */
internal class RunExceptionsItemContent(
    private val items: List<ActiveTransportRunStudentDetails>,
    private val onSelectOnMap: (String) -> Unit,
    private val language: AppLanguage
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so callers must pass indices counted against this same
        // list.
        val student = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelectOnMap(student.studentId) },
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(
                modifier = Modifier.padding(AppSpacing.Md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm)
            ) {
                // A null, empty or whitespace-only display name falls back to the generic label,
                // so a name of three spaces shows as "Student".
                Text(
                    text = student.studentDisplayName?.takeIf { it.isNotBlank() }
                        ?: if (language == AppLanguage.ARABIC) "طالب" else "Student",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )

                // Comparing with true makes a null assessment or a null flag count as not outside;
                // the warning appears only for an explicit true.
                if (student.exitLocationAssessment?.isOutsidePlannedStop == true) {
                    Text(
                        text = if (language == AppLanguage.ARABIC) {
                            "نزول بعيد عن المحطة المخططة"
                        } else {
                            "Drop-off away from planned stop"
                        },
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.amanakColors.warning,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // Without isNewToRoute set, nothing is drawn here, not even a spacer, so the later
                // texts move up.
                if (student.isNewToRoute) {
                    AppStatusBadge(
                        text = if (language == AppLanguage.ARABIC) "جديد" else "New",
                        tone = AppStatusTone.Success
                    )
                }

                // isExpected is checked first; an unexpected student always gets the
                // unexpected-student text, whatever exception was last recorded.
                Text(
                    text = if (student.isExpected) {
                        // For an expected student, the name of the last tap exception picks the
                        // text by exact string match; a null exception or any other name gets the
                        // generic server-recorded message.
                        when (student.lastTapException?.name) {
                            "UnexpectedStudent" -> if (language == AppLanguage.ARABIC) {
                                "طالب غير متوقع في هذا المسار."
                            } else {
                                "Unexpected student on this route."
                            }
                            "RunHasNoPlannedRoute" -> if (language == AppLanguage.ARABIC) {
                                "الرحلة غير مرتبطة بمسار مخطط."
                            } else {
                                "The run is not linked to a planned route."
                            }
                            else -> if (language == AppLanguage.ARABIC) {
                                "استثناء تشغيلي مسجل على الخادم."
                            } else {
                                "An operational exception recorded by the server."
                            }
                        }
                    } else {
                        // For example, a student who is not expected and whose last exception is
                        // RunHasNoPlannedRoute still reads "Unexpected student on this route."
                        if (language == AppLanguage.ARABIC) {
                            "طالب غير متوقع في هذا المسار."
                        } else {
                            "Unexpected student on this route."
                        }
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // The reason line is left out when the reason is null or blank; otherwise the raw
                // reason follows a localized prefix.
                student.lastExceptionReason?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = if (language == AppLanguage.ARABIC) {
                            "سبب الاستثناء: $it"
                        } else {
                            "Exception reason: $it"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
