package com.example.placeholder.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import com.example.placeholder.ui.components.button.AppButton
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.viewmodel.RunCompletionSummary

/** The four counts of a finished run and whether it was completed elsewhere; Back returns to Today. */
@Composable
fun RunCompletionSummaryScreen(
    summary: RunCompletionSummary,
    language: AppLanguage,
    onBack: () -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().padding(AppSpacing.Xxl),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Md),
    ) {
        Text(
            text = if (arabic) "انتهت الرحلة" else "Run completed",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        if (summary.completedRemotely) {
            Text(
                text = if (arabic) "أُنهيت الرحلة من جهاز آخر أو من إدارة المدرسة." else "The run was completed on another device or by the school.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        listOf(
            (if (arabic) "بالانتظار" else "Waiting") to summary.waitingCount,
            (if (arabic) "في الحافلة" else "On board") to summary.onBoardCount,
            (if (arabic) "نزلوا" else "Dropped off") to summary.droppedOffCount,
            (if (arabic) "استثناءات" else "Exceptions") to summary.exceptionCount,
        ).forEach { (label, count) ->
            Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
                Text(label, modifier = Modifier.weight(1f))
                Text(count.toString(), fontWeight = FontWeight.Bold)
            }
        }
        AppButton(
            text = if (arabic) "العودة إلى رحلات اليوم" else "Back to today's runs",
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
