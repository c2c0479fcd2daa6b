package com.example.placeholder.data.models

fun MobileAppVersionCheck.decision(hasActiveRun: Boolean): MobileAppUpdateDecision =
    when {
        // Without configuration or an available update, updateRequired is ignored and the result
        // is None.
        !isConfigured || !updateAvailable -> MobileAppUpdateDecision.None
        updateRequired && !hasActiveRun -> MobileAppUpdateDecision.Required
        // A required update is not reported while a run is active
        updateRequired -> MobileAppUpdateDecision.None
        else -> MobileAppUpdateDecision.Optional
    }
