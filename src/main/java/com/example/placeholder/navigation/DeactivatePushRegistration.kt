/*
 * Deactivates push registration, discarding any exception it throws.
 */
package com.example.placeholder.navigation

import com.example.placeholder.notifications.PushRegistrationHooks

suspend fun deactivatePushRegistration() {
    runCatching {
        PushRegistrationHooks.deactivate()
    }
}
