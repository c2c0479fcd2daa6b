/*
 * Creates the high-importance transport operations channel that pushed notifications are posted
 * to; below API 26 it returns at once, because notification channels do not exist there.
 */
package com.example.placeholder.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object SupervisorNotificationChannels {
    const val TransportOperations = "transport_operations"

    fun create(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(TransportOperations, "تشغيل الرحلات", NotificationManager.IMPORTANCE_HIGH),
        )
    }
}
