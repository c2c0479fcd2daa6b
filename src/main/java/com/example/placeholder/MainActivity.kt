package com.example.placeholder

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.placeholder.sharedui.PlaceholderRoot

/**
 * The single activity. A deep link comes from the "deepLink" extra that
 * SupervisorFirebaseMessagingService sets, or else from the intent data; a notification tapped
 * while the activity runs arrives through onNewIntent (single top).
 */
class MainActivity : ComponentActivity() {
    private var pendingDeepLink by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Screens pad for the system bars themselves.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // On recreation the link was already handed on, so it is not read again.
        if (savedInstanceState == null) pendingDeepLink = intent.deepLink()
        setContent {
            PlaceholderRoot(
                pendingDeepLink = pendingDeepLink,
                onDeepLinkConsumed = { pendingDeepLink = null },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pendingDeepLink = intent.deepLink()
    }
}

private fun Intent.deepLink(): String? = getStringExtra("deepLink") ?: dataString
