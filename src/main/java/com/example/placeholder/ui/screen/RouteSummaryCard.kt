package com.example.placeholder.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

import com.example.placeholder.data.models.AssignedPlannedRouteSummary
import com.example.placeholder.data.models.PlannedRouteDirection
import com.example.placeholder.data.models.PlannedRouteStatus
import com.example.placeholder.ui.components.status.AppStatusBadge
import com.example.placeholder.ui.components.status.AppStatusTone
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings

/** One planned route in the routes list: name, direction, counts, vehicle, status and readiness. */
@Composable
fun RouteSummaryCard(route: AssignedPlannedRouteSummary, language: AppLanguage, onClick: () -> Unit) {
    fun text(key: String) = Strings.get(key, language)
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(AppSpacing.Lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
            Text(
                text = route.routeName?.takeIf { it.isNotBlank() } ?: text("route_unnamed"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = text(if (route.direction == PlannedRouteDirection.Outbound) "outbound" else "return") +
                    " · ${text("stop_count")} ${route.stopCount} · ${text("schedule_count")} ${route.scheduleCount}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = "${text("vehicle")}: ${route.vehicleDisplayName ?: text("not_assigned")}",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
                if (route.status == PlannedRouteStatus.Approved) {
                    AppStatusBadge(text("approved"), AppStatusTone.Success)
                } else {
                    AppStatusBadge(text("draft"), AppStatusTone.Neutral)
                }
                routeReadinessKey(route.status, route.stopCount, route.stopsAreStale)?.let { key ->
                    AppStatusBadge(text(key), if (key == "needs_preparation") AppStatusTone.Warning else AppStatusTone.Info)
                }
                if (route.hasStopsNeedingOrdering) AppStatusBadge(text("needs_ordering"), AppStatusTone.Warning)
            }
        }
    }
}
