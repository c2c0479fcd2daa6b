package com.example.placeholder.ui.screen

/**
 * File-private, so only this file can use it; ordinals: Map=0, Students=1.
 */
private enum class ActiveRunExperienceMode {
    Map,
    Students
}
