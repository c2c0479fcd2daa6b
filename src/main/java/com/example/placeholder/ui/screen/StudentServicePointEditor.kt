package com.example.placeholder.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.placeholder.data.models.AssignedStopStudent
import com.example.placeholder.data.models.ServicePointType
import com.example.placeholder.data.models.ServicePointUsage
import com.example.placeholder.settings.SharedAppSettings
import com.example.placeholder.sharedui.LocalNetworkConnected
import com.example.placeholder.ui.components.button.AppPrimaryButton
import com.example.placeholder.ui.components.input.AppTextField
import com.example.placeholder.ui.components.map.LocationPickerMapView
import com.example.placeholder.ui.components.map.PickedMapLocation
import com.example.placeholder.ui.components.map.isValidMapCoordinate
import com.example.placeholder.ui.components.status.AppStatusTone
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings
import com.example.placeholder.viewmodel.StudentServicePointsViewModel

/**
 * Corrects one student's service point, opened from a student in route details: pick the current
 * point to replace (or a new one), a location on the map or typed in, its type and usage, then
 * save. Saving needs the student-points.manage permission and a connection.
 */
@Composable
internal fun StudentServicePointEditor(
    student: AssignedStopStudent,
    language: AppLanguage,
    onClose: () -> Unit,
    onRoutesReopened: () -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    val model = remember(student.studentId) {
        StudentServicePointsViewModel(student.studentId, sessionManager = SharedAppSettings.sessionManager)
    }
    DisposableEffect(model) { StudentPointMapDisposable(model) }
    // A plain value, not a delegate: the lists below then read the same snapshot as the values
    // computed from it here, instead of a newer one.
    val state = model.state.collectAsStateWithLifecycle().value
    val online = LocalNetworkConnected.current
    LaunchedEffect(model) { model.load() }
    // A saved correction that reopened approved routes changes the routes lists.
    LaunchedEffect(state.savedForFutureRuns) { if (state.savedForFutureRuns && state.routeReapprovalWarning) onRoutesReopened() }

    val points = state.profile?.currentPoints.orEmpty()
    // Null picks the first current point; NEW_POINT registers a new one.
    var selectedId by remember { mutableStateOf<String?>(null) }
    val existing = if (selectedId == NEW_POINT) null else points.firstOrNull { it.servicePointId == selectedId } ?: points.firstOrNull()
    var latitude by remember(existing) { mutableStateOf(existing?.latitude?.toString().orEmpty()) }
    var longitude by remember(existing) { mutableStateOf(existing?.longitude?.toString().orEmpty()) }
    var type by remember(existing) { mutableStateOf(existing?.type ?: ServicePointType.Home) }
    var usage by remember(existing) { mutableStateOf(existing?.usage ?: ServicePointUsage.Both) }
    var description by remember(existing) { mutableStateOf(existing?.description.orEmpty()) }
    val lat = latitude.trim().toDoubleOrNull()
    val lon = longitude.trim().toDoubleOrNull()
    val latitudeValid = lat != null && isValidMapCoordinate(lat, 0.0)
    val longitudeValid = lon != null && isValidMapCoordinate(0.0, lon)
    val valid = latitudeValid && longitudeValid

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = AppSpacing.Sm), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text(if (arabic) "رجوع" else "Back") }
            Text(
                text = "${Strings.get("student_service_point", language)} · ${student.displayName ?: Strings.get("unnamed_student", language)}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        if (state.isLoading || state.isSaving) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(AppSpacing.Lg),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
        ) {
            if (!online) item { Notice(Strings.get("offline_mutations_disabled", language), AppStatusTone.Warning) }
            state.error?.let { error ->
                item { RouteErrorCard(error, language, onRetry = if (state.profile == null) model::load else null, onDismiss = model::clearError) }
            }
            if (state.savedForFutureRuns) {
                item {
                    ResultCard(
                        title = if (arabic) "حُفظت النقطة" else "Point saved",
                        lines = listOf(if (arabic) "تُطبق على الرحلات القادمة." else "It applies to future runs.") +
                            if (state.routeReapprovalWarning) {
                                listOf(if (arabic) "أُعيد فتح مسارات معتمدة وتحتاج إلى اعتماد جديد." else "Approved routes were reopened and need approval again.")
                            } else emptyList(),
                        language = language,
                        onDismiss = model::clearSavedMessage,
                    )
                }
            }
            if (state.profile != null && !state.canManage) item { Notice(Strings.get("forbidden_error", language), AppStatusTone.Warning) }
            if (state.profile != null) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
                        points.forEach { point ->
                            FilterChip(
                                selected = point == existing,
                                onClick = { selectedId = point.servicePointId },
                                label = { Text("${typeLabel(point.type, arabic)} · ${usageLabel(point.usage, arabic)}") },
                            )
                        }
                        FilterChip(
                            selected = existing == null,
                            onClick = { selectedId = NEW_POINT },
                            label = { Text(if (arabic) "نقطة جديدة" else "New point") },
                        )
                    }
                }
                item {
                    Card(Modifier.fillMaxWidth().height(220.dp)) {
                        LocationPickerMapView(
                            value = if (valid) PickedMapLocation(lat!!, lon!!) else null,
                            initialCenter = existing?.let { PickedMapLocation(it.latitude, it.longitude) },
                            onChange = {
                                latitude = it.latitude.toString()
                                longitude = it.longitude.toString()
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                item {
                    AppTextField(
                        value = latitude,
                        onValueChange = { latitude = it },
                        label = if (arabic) "خط العرض" else "Latitude",
                        keyboardType = KeyboardType.Decimal,
                        isError = !latitudeValid,
                        errorMessage = if (latitudeValid) "" else Strings.get("invalid_input", language),
                    )
                }
                item {
                    AppTextField(
                        value = longitude,
                        onValueChange = { longitude = it },
                        label = if (arabic) "خط الطول" else "Longitude",
                        keyboardType = KeyboardType.Decimal,
                        isError = !longitudeValid,
                        errorMessage = if (longitudeValid) "" else Strings.get("invalid_input", language),
                    )
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
                        ServicePointType.entries.forEach {
                            FilterChip(selected = type == it, onClick = { type = it }, label = { Text(typeLabel(it, arabic)) })
                        }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
                        ServicePointUsage.entries.forEach {
                            FilterChip(selected = usage == it, onClick = { usage = it }, label = { Text(usageLabel(it, arabic)) })
                        }
                    }
                }
                item {
                    AppTextField(value = description, onValueChange = { description = it }, label = if (arabic) "الوصف" else "Description")
                }
                item {
                    AppPrimaryButton(
                        text = if (arabic) "حفظ" else "Save",
                        onClick = { model.correct(existing, type, usage, lat!!, lon!!, description.trim().ifEmpty { null }) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = valid && online && state.canManage && !state.isSaving,
                        isLoading = state.isSaving,
                    )
                }
            }
        }
    }
}

private const val NEW_POINT = "new"

private fun typeLabel(type: ServicePointType, arabic: Boolean) = when (type) {
    ServicePointType.Home -> if (arabic) "المنزل" else "Home"
    ServicePointType.SharedStop -> if (arabic) "نقطة مشتركة" else "Shared stop"
}

private fun usageLabel(usage: ServicePointUsage, arabic: Boolean) = when (usage) {
    ServicePointUsage.Pickup -> if (arabic) "صعود" else "Pickup"
    ServicePointUsage.DropOff -> if (arabic) "نزول" else "Drop-off"
    ServicePointUsage.Both -> if (arabic) "كلاهما" else "Both"
}
