/*
 * Connects the device's location provider, NFC reader and QR scanner to
 * ActiveTransportRunViewModel for the screen that composes it. These are three independent groups
 * of effects. They share only the view model and the lastFix supplier that the caller keeps
 * current, and NFC taps use lastFix to attach a position. Location updates start only after the
 * permission result reports a grant. NFC reader mode follows the activity's resume and pause
 * events. The QR scanner opens once for each new scan request.
 */
package com.example.placeholder.ui.screen

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.viewmodel.ActiveTransportRunViewModel
import com.example.placeholder.viewmodel.VehicleQrScanRequest

/**
 * What the device gives the active run while it is shown:
 * - location: the permission is asked for once a run is shown (setLocationPermissionGranted), then
 *   fixes from the framework's LocationManager go to recordLocation and to onFix;
 * - NFC: while the activity is resumed it reads cards in reader mode, and a card's id (hex) is the
 *   card token for recordNfcTap;
 * - the vehicle QR code: each scan request of the view model opens the zxing scanner, whose
 *   payload goes to submitVehicleQrCode; a cancelled scan cancels the completion attempt.
 * Returns the action that asks for the location permission again.
 */
@SuppressLint("MissingPermission")
@Composable
internal fun ActiveRunDeviceEffects(
    model: ActiveTransportRunViewModel,
    runActive: Boolean,
    scanRequest: VehicleQrScanRequest?,
    language: AppLanguage,
    lastFix: () -> Location?,
    onFix: (Location) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // The location listener is registered once per context. rememberUpdatedState lets it call the
    // latest onFix without registering again.
    val currentOnFix by rememberUpdatedState(onFix)

    // Not saved, so after recreation updates wait for a new permission result, which the request
    // on runActive brings.
    var locationGranted by remember { mutableStateOf(false) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        locationGranted = result.values.any { it }
        model.setLocationPermissionGranted(locationGranted)
    }
    // Remembered on the launcher, so the same lambda is returned across recompositions.
    val askLocation = remember(permissions) {
        { permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
    }
    // The permission is requested each time runActive becomes true, including the first
    // composition with true.
    LaunchedEffect(runActive) { if (runActive) askLocation() }
    // The effect lives only while both flags are true, and turning either one off runs onDispose,
    // which removes the updates.
    if (runActive && locationGranted) {
        DisposableEffect(context) {
            val manager = context.getSystemService(LocationManager::class.java)
            val listener = LocationListener { fix ->
                currentOnFix(fix)
                // Accuracy, speed and bearing are sent as null when the fix does not carry them.
                model.recordLocation(
                    latitude = fix.latitude,
                    longitude = fix.longitude,
                    accuracyMeters = fix.takeIf { it.hasAccuracy() }?.accuracy?.toDouble(),
                    speedMetersPerSecond = fix.takeIf { it.hasSpeed() }?.speed?.toDouble(),
                    headingDegrees = fix.takeIf { it.hasBearing() }?.bearing?.toDouble(),
                )
            }
            // Every provider that is enabled when the effect starts gets the same listener, with
            // updates at most every 5 s and after 10 m of movement. A provider enabled later is
            // picked up only when the effect restarts.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { manager.isProviderEnabled(it) }
                .forEach { manager.requestLocationUpdates(it, 5_000L, 10f, listener, Looper.getMainLooper()) }
            onDispose { manager.removeUpdates(listener) }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, model) {
        // findActivity walks the ContextWrapper chain. With no activity, or a device without NFC,
        // nfc is null and every NFC call below is skipped.
        val activity = context.findActivity()
        val nfc = activity?.let { NfcAdapter.getDefaultAdapter(it) }
        val onTag = NfcAdapter.ReaderCallback { tag ->
            val fix = lastFix()
            model.recordNfcTap(
                cardToken = tag.id.joinToString("") { "%02X".format(it) },
                latitude = fix?.latitude,
                longitude = fix?.longitude,
                accuracyMeters = fix?.takeIf { it.hasAccuracy() }?.accuracy?.toDouble(),
            )
        }
        // Reads NFC-A, B, F and V cards, and skips the NDEF check because only the tag id is used.
        val readerFlags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        // Reader mode can be enabled only while the activity is resumed, so it is switched on at
        // ON_RESUME and off at ON_PAUSE. Each resume also calls onForeground.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    model.onForeground()
                    nfc?.enableReaderMode(activity, onTag, readerFlags, null)
                }
                Lifecycle.Event.ON_PAUSE -> nfc?.disableReaderMode(activity)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Reader mode is also turned off here, in case the composable leaves while the activity is
        // still resumed.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            nfc?.disableReaderMode(activity)
        }
    }

    // The contents are null when the user leaves the scanner without a result, and that cancels
    // the completion attempt.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val payload = result.contents
        if (payload == null) model.cancelCompletionAttempt() else model.submitVehicleQrCode(payload)
    }
    // Keyed on the request, so each request that is not equal to the previous one opens the
    // scanner once, and null opens nothing.
    LaunchedEffect(scanRequest) {
        if (scanRequest != null) {
            scanner.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(if (language == AppLanguage.ARABIC) "امسحي رمز الحافلة" else "Scan the bus's QR code")
                    .setBeepEnabled(false)
                    .setOrientationLocked(false),
            )
        }
    }
    return askLocation
}

/**
 * tailrec turns the walk through nested baseContext wrappers into a loop. It stops at the first
 * Activity, or returns null for a context that is neither.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
