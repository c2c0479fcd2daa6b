/*
 * Draws a trip's route on a Google Map through the maps-compose library, and puts a state message
 * in its place when the map cannot be drawn. RouteMapView drops points that fail
 * isValidMapCoordinate, checks the API key with googleMapsApiKeyConfigured, and then draws the map
 * inside key(retryKey). A retry increments that key, which rebuilds the map and resets the loaded
 * and failed flags; onMapLoaded and MapLoadTimeout then set those flags. Connectivity is read once
 * with hasInternetConnection and is then given to a default-network callback. The camera is fitted
 * by fullRouteUpdate, and markerHue picks each marker's colour.
 */
package com.example.placeholder.ui.components.map

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberUpdatedMarkerState
import kotlinx.coroutines.delay

import com.example.placeholder.data.models.PlannedStopKind
import com.example.placeholder.data.models.RoadPolylinePoint
import com.example.placeholder.ui.theme.AppSpacing

/** A point picked on the map, in degrees. */
data class PickedMapLocation(val latitude: Double, val longitude: Double)

/** NaN fails both range checks, so it is never valid. */
fun isValidMapCoordinate(latitude: Double, longitude: Double): Boolean =
    latitude in -90.0..90.0 && longitude in -180.0..180.0

/** True when the manifest carries a non-blank com.google.android.geo.API_KEY. */
fun googleMapsApiKeyConfigured(context: Context): Boolean =
    !context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString("com.google.android.geo.API_KEY").isNullOrBlank()

/** True when the active network reports internet capability. */
fun Context.hasInternetConnection(): Boolean {
    // A missing ConnectivityManager counts as offline.
    val manager = getSystemService(ConnectivityManager::class.java) ?: return false
    // With no active network, the capabilities come back null and the result is false.
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    // Only the INTERNET capability is checked; the network does not have to be validated.
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/** Shown in place of a map that cannot be drawn; the retry button appears only with onRetry. */
@Composable
internal fun MapStateMessage(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier.padding(AppSpacing.Lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        // The retry button appears only when onRetry is given, and its label comes from
        // RouteMapViewTexts.
        onRetry?.let { OutlinedButton(onClick = it, content = RouteMapViewTexts.retryButtonContent) }
    }
}

/** Without a Maps API key no map can be drawn; retry checks the key again. */
@Composable
internal fun MapKeyMissingMessage(modifier: Modifier, onRetry: () -> Unit) = MapStateMessage(
    title = "تعذر تحميل خرائط Google",
    message = "مفتاح خرائط Android غير مهيأ على هذا الجهاز.",
    modifier = modifier,
    onRetry = onRetry,
)

/** Shown over a map that did not load in time; retry draws it again. */
@Composable
internal fun MapLoadFailedMessage(onRetry: () -> Unit) = MapStateMessage(
    title = "تعذر تحميل خرائط Google",
    message = "تحققي من الاتصال ثم أعيدي المحاولة.",
    modifier = Modifier.fillMaxSize(),
    onRetry = onRetry,
)

/** Calls onTimeout when the map has not loaded within 15 s of the (re)try keyed by retryKey. */
@Composable
internal fun MapLoadTimeout(retryKey: Int, loaded: Boolean, onTimeout: () -> Unit) {
    // The effect restarts whenever retryKey or loaded changes, and a restart cancels the pending
    // delay. A retry therefore starts a fresh 15 s window, and loaded turning true ends the wait
    // without calling onTimeout.
    LaunchedEffect(retryKey, loaded) {
        if (loaded) return@LaunchedEffect
        delay(15_000)
        if (!loaded) onTimeout()
    }
}

/**
 * A route on Google Maps: a marker per point (numbered, coloured by state) and the road polyline,
 * or straight lines between the points in order when there is none. It follows connectivity itself
 * and notes when only saved data can be shown. Without a Maps API key, or with no valid point, the
 * area shows a state message instead.
 */
@Composable
fun RouteMapView(
    points: List<RouteMapPoint>,
    modifier: Modifier = Modifier,
    routeSegments: List<List<RoadPolylinePoint>> = emptyList(),
) {
    val context = LocalContext.current
    // The state is seeded synchronously, so the first frame already shows the right offline notice
    // before any callback arrives.
    val online = remember { mutableStateOf(context.hasInternetConnection()) }
    // Keyed on context, so the network callback is registered once per context. runCatching
    // swallows any exception thrown by the registration, and in that case online keeps its initial
    // reading. The returned RouteMapOnlineDisposable is given the manager, the effect scope and
    // the callback.
    DisposableEffect(context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val callback = RouteMapOnlineCallback(context, online)
        manager?.runCatching { registerDefaultNetworkCallback(callback) }
        RouteMapOnlineDisposable(manager, this, callback)
    }
    // retryKey is the only retry state that is not keyed. loaded and failed are remembered with
    // retryKey as their key, so each retry discards them and both start again at false.
    var retryKey by remember { mutableIntStateOf(0) }
    var loaded by remember(retryKey) { mutableStateOf(false) }
    var failed by remember(retryKey) { mutableStateOf(false) }
    val retry = { retryKey += 1 }

    // Points outside the coordinate ranges, or with NaN values, are dropped before anything is
    // drawn. If none are left, only the message is shown and the map is never created.
    val validPoints = points.filter { isValidMapCoordinate(it.latitude, it.longitude) }
    if (validPoints.isEmpty()) {
        MapStateMessage(title = "لا توجد نقاط على الخريطة", message = "لا تحتوي هذه الرحلة على وقفات بإحداثيات صالحة.", modifier = modifier)
        return
    }
    // The manifest metadata is read on every recomposition. Because retry changes retryKey, which
    // the remember calls above read, a retry recomposes and checks the key again.
    if (!googleMapsApiKeyConfigured(context)) {
        MapKeyMissingMessage(modifier, onRetry = retry)
        return
    }

    val cameraPositionState = rememberCameraPositionState()
    // The timeout sets failed, and onMapLoaded clears it, so a late load still removes the failure
    // message.
    MapLoadTimeout(retryKey, loaded) { failed = true }
    // The camera is moved only after the map reports loaded, because a bounds update needs the map
    // to have a size. The effect is keyed on validPoints too, so a new point list is fitted again
    // once the map is loaded.
    LaunchedEffect(validPoints, loaded) {
        if (loaded) cameraPositionState.move(fullRouteUpdate(validPoints))
    }
    // Each road segment becomes its own polyline. When there are no segments, one line joins the
    // valid points in list order, so three points A, B and C with no segments give the line A–B–C.
    val lines = routeSegments.map { segment -> segment.map { LatLng(it.latitude, it.longitude) } }
        .ifEmpty { listOf(validPoints.map { LatLng(it.latitude, it.longitude) }) }

    Box(modifier = modifier) {
        key(retryKey) {
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState,
                uiSettings = MapUiSettings(compassEnabled = true, zoomControlsEnabled = false),
                onMapLoaded = {
                    loaded = true
                    failed = false
                },
            ) {
                // Lines with fewer than two points are skipped, so a single valid point with no
                // segments draws only its marker.
                lines.filter { it.size > 1 }.forEach { Polyline(points = it, color = MaterialTheme.colorScheme.primary, width = 10f) }
                validPoints.forEach { point ->
                    key(point.id) {
                        // An empty list of student names gives a null snippet, so the info window
                        // shows only the title.
                        Marker(
                            state = rememberUpdatedMarkerState(position = LatLng(point.latitude, point.longitude)),
                            title = "${point.sequence}. ${point.label}",
                            snippet = point.studentNames.joinToString("، ").ifEmpty { null },
                            icon = BitmapDescriptorFactory.defaultMarker(markerHue(point)),
                        )
                    }
                }
            }
        }
        if (!online.value) {
            Surface(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter), color = MaterialTheme.colorScheme.surfaceVariant) {
                RouteMapViewTexts.offlineNotice()
            }
        }
        // The full-route button is offered only after the map has loaded, for the same sizing
        // reason as the camera effect above.
        if (loaded) {
            OutlinedButton(
                onClick = { cameraPositionState.move(fullRouteUpdate(validPoints)) },
                modifier = Modifier.align(Alignment.BottomCenter).padding(AppSpacing.Sm),
                content = RouteMapViewTexts.showFullRouteButtonContent,
            )
        }
        // The Box draws its children in order, so the spinner and the failure message sit on top
        // of the map. The spinner shows only while the map is neither loaded nor failed.
        if (!loaded && !failed) CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        if (failed) MapLoadFailedMessage(onRetry = retry)
    }
}

/** One point is shown close up; several are fitted with a margin. */
private fun fullRouteUpdate(points: List<RouteMapPoint>) =
    if (points.size == 1) {
        // A single point has no extent to fit, so it is centred at zoom 16.
        CameraUpdateFactory.newLatLngZoom(LatLng(points[0].latitude, points[0].longitude), 16f)
    } else {
        val bounds = LatLngBounds.builder().apply { points.forEach { include(LatLng(it.latitude, it.longitude)) } }.build()
        // The bounds include every valid point, and 96 is the padding in pixels kept between the
        // route and the map edges.
        CameraUpdateFactory.newLatLngBounds(bounds, 96)
    }

/**
 * The branches are tested in order, so a School stop is violet whatever its state; a School point
 * in Warning state is still violet. Any state not listed here, for example the default, is azure.
 */
private fun markerHue(point: RouteMapPoint): Float = when {
    point.kind == PlannedStopKind.School -> BitmapDescriptorFactory.HUE_VIOLET
    point.state == RouteMapPointState.Completed || point.state == RouteMapPointState.Arrived -> BitmapDescriptorFactory.HUE_GREEN
    point.state == RouteMapPointState.Warning || point.state == RouteMapPointState.Exception -> BitmapDescriptorFactory.HUE_ORANGE
    point.state == RouteMapPointState.Upcoming -> BitmapDescriptorFactory.HUE_YELLOW
    else -> BitmapDescriptorFactory.HUE_AZURE
}
