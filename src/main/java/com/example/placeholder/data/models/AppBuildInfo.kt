/*
 * Describes an app build by platform and build number, checked at construction.
 */
package com.example.placeholder.data.models

data class AppBuildInfo(
    val platform: String,
    val currentBuildNumber: Int
) {
    /**
     * require throws IllegalArgumentException unless platform is exactly "Android" or "Ios"
     * (case-sensitive) and the build number is at least 1.
     */
    init {
        require(platform == "Android" || platform == "Ios")
        require(currentBuildNumber >= 1)
    }
}
