package com.example.placeholder.ui.screen

/**
 * Ordinals: Map=0, Students=1.
 */
internal enum class ActiveRunExperienceMode {
    Map,
    Students
}
