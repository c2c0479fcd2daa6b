package com.example.placeholder.viewmodel

/**
 * UI state of the emergency button on the active trip page.
 */
data class EmergencyUiState(
    val canHold: Boolean = false,
    
    val awaitingConfirmation: Boolean = false,
    // Arabic hint shown while the emergency button is unavailable
    val availabilityMessage: String = "\u064a\u062a\u0641\u0639\u0651\u0644 \u0632\u0631 \u0627\u0644\u0637\u0648\u0627\u0631\u0626 \u0623\u062b\u0646\u0627\u0621 \u0631\u062d\u0644\u0629 \u0646\u0634\u0637\u0629 \u0641\u0642\u0637",
    
    // Press-hold progress, 0..1
    val progress: Float = 0f,
    
    // Local sending/checking flags together with the server-reported status
    val isSending: Boolean = false,
    val isChecking: Boolean = false,
    val pending: Boolean = false,
    val status: String? = null,
    val message: String? = null,
    val errorCode: String? = null,
    val transportRunId: String? = null,

    val acknowledgedBy: String? = null,
    val canRetry: Boolean = false
)
