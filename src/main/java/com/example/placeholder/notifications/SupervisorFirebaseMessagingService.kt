/*
 * Receives Firebase Cloud Messaging callbacks: new registrations are handed to
 * SupervisorPushRegistration, and every message's data map goes to the shared transport absence
 * coordinator before any system notification is considered. A notification is posted only when a
 * title can be found, and tapping it opens MainActivity with the message's optional deep link.
 */
package com.example.placeholder.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.example.placeholder.MainActivity
import com.example.placeholder.R
import com.example.placeholder.settings.SharedAppSettings
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SupervisorFirebaseMessagingService : FirebaseMessagingService() {
    override fun onRegistered(registration: String) {
        SupervisorPushRegistration.onRegistered(registration)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Always update the transport absence state from the data payload
        val coordinator = SharedAppSettings.transportAbsencePushCoordinator
        coordinator.handle(message.data)

        // Show a system notification when a title is available
        val notification = message.notification
        // Notification fields win over data keys; with no title anywhere the method returns after
        // the coordinator update, and a missing body becomes an empty string.
        val title = notification?.title ?: message.data["title"] ?: return
        val body = notification?.body ?: message.data["body"] ?: ""
        val manager = getSystemService(NotificationManager::class.java)
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            message.data["deepLink"]?.let { deepLink ->
                putExtra("deepLink", deepLink)
                // An unparsable deep link leaves the intent data null, while the extra still
                // carries the raw string.
                data = runCatching { Uri.parse(deepLink) }.getOrNull()
            }
        }
        // Request code 0 means intents with the same target and data share one PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras with this message's.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Each message id always hashes to the same notification id, so a repeated message
        // replaces its earlier notification; without an id the truncated current time is used.
        val notificationId = message.messageId?.hashCode() ?: System.currentTimeMillis().toInt()
        manager.notify(notificationId, NotificationCompat.Builder(this, SupervisorNotificationChannels.TransportOperations)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build())
    }
}
