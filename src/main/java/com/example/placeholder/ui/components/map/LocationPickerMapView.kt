/*
 * Shows a Google Map on which the user picks a location, either by tapping the map or by dragging
 * the marker, and reports each pick through onChange. Before drawing the map it checks the current
 * value and a fallback center, and it shows a message instead when neither is usable or no API key
 * is configured. Changing retryKey recreates the map and resets the loaded and failed flags.
 * onMapLoaded sets loaded, and the timeout callback sets failed.
 */
package com.example.placeholder.ui.components.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberUpdatedMarkerState

@Composable
fun LocationPickerMapView(
    value: PickedMapLocation?,
    initialCenter: PickedMapLocation?,
    onChange: (PickedMapLocation) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Coordinates that fail validation count as null, so a bad value falls back to initialCenter.
    val validValue = value?.takeIf { isValidMapCoordinate(it.latitude, it.longitude) }
    val validInitialCenter = initialCenter?.takeIf {
        isValidMapCoordinate(it.latitude, it.longitude)
    }
    val center = validValue ?: validInitialCenter

    var retryKey by remember { mutableIntStateOf(0) }
    // Both flags are keyed on retryKey, so each retry resets them to false and the spinner shows
    // again.
    var loaded by remember(retryKey) { mutableStateOf(false) }
    var failed by remember(retryKey) { mutableStateOf(false) }
    val retry = {
        retryKey += 1
    }

    // With no valid value and no valid initial center there is nothing to center on, so a message
    // replaces the map.
    if (center == null) {
        MapStateMessage(
            title = "لا يوجد موقع مؤكد",
            message = "تعذر فتح محدد الموقع لعدم توفر إحداثيات ابتدائية.",
            modifier = modifier,
        )
        return
    }
    if (!googleMapsApiKeyConfigured(context)) {
        MapKeyMissingMessage(modifier, onRetry = retry)
        return
    }

    val cameraPositionState = rememberCameraPositionState()
    // markerState is null when there is no valid value, so no marker is drawn and only taps can
    // pick a location.
    val markerState = validValue?.let {
        rememberUpdatedMarkerState(position = LatLng(it.latitude, it.longitude))
    }
    val wasDragging = remember { mutableStateOf(false) }
    val markerDragging = markerState?.isDragging

    // The callback marks the load as failed, which hides the spinner and shows the retry message.
    MapLoadTimeout(retryKey, loaded) { failed = true }

    // This does nothing until the map reports loaded. Zoom is 14 when only the initial center is
    // known and 16 once a value is picked.
    LaunchedEffect(center, loaded) {
        if (!loaded) return@LaunchedEffect
        cameraPositionState.animate(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(center.latitude, center.longitude),
                if (validValue == null) 14f else 16f,
            ),
            durationMs = 350,
        )
    }

    // Publish the marker position once a drag has finished.
    LaunchedEffect(markerDragging) {
        val state = markerState ?: return@LaunchedEffect
        // onChange fires only on a change from dragging (true) to not dragging (false), so
        // positions in the middle of a drag are not reported.
        if (wasDragging.value && !state.isDragging) {
            onChange(PickedMapLocation(state.position.latitude, state.position.longitude))
        }
        // The state is stored for the next run, and it survives recomposition because it is held
        // in remember.
        wasDragging.value = state.isDragging
    }

    Box(modifier = modifier) {
        // A new retry key recreates the map.
        key(retryKey) {
            // A tap only reports the point. The marker moves when the caller passes it back as
            // value.
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState,
                uiSettings = MapUiSettings(compassEnabled = true, zoomControlsEnabled = false),
                onMapClick = { point ->
                    onChange(PickedMapLocation(point.latitude, point.longitude))
                },
                onMapLoaded = {
                    loaded = true
                    failed = false
                },
            ) {
                markerState?.let { state ->
                    Marker(
                        state = state,
                        draggable = true,
                        icon = BitmapDescriptorFactory.fromBitmap(pickerMarkerBitmap()),
                        title = "الموقع المحدد",
                    )
                }
            }
        }

        if (!loaded && !failed) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
        if (failed) MapLoadFailedMessage(onRetry = retry)
    }
}

/**
 * Draws a 96 by 96 pin centered at (48, 48): a white disc of radius 44, a blue disc of radius 38
 * that leaves a white ring, and a white center dot of radius 12.
 */
private fun pickerMarkerBitmap(): Bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).also { bitmap ->
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = android.graphics.Color.WHITE
    canvas.drawCircle(48f, 48f, 44f, paint)
    paint.color = android.graphics.Color.rgb(30, 115, 190)
    canvas.drawCircle(48f, 48f, 38f, paint)
    paint.color = android.graphics.Color.WHITE
    canvas.drawCircle(48f, 48f, 12f, paint)
}
