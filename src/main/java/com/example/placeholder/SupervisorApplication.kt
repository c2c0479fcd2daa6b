package com.example.placeholder

import android.app.Application
import com.example.placeholder.data.network.AndroidSecureStorage
import com.example.placeholder.data.network.configureAndroidEnvironment
import com.example.placeholder.notifications.SupervisorNotificationChannels
import com.example.placeholder.notifications.SupervisorPushRegistration
import com.google.firebase.FirebaseApp

/**
 * Sets up what must exist before any screen: the backend environment from BuildConfig, the
 * secure session storage, the notification channel and, when enabled, Firebase push. Open, so
 * that Robolectric can run the tests' TestSupervisorApplication in its place.
 */
open class SupervisorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        configureAndroidEnvironment(BuildConfig.APP_ENVIRONMENT, BuildConfig.BASE_HOST)
        AndroidSecureStorage.initialize(this)
        SupervisorNotificationChannels.create(this)
        if (BuildConfig.FIREBASE_ENABLED) {
            // Reads the google_* resources; returns the existing app if one is already set up.
            FirebaseApp.initializeApp(this)
            SupervisorPushRegistration.initialize(this)
        }
    }
}
