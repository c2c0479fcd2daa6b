/*
 * Declares the suspending build-version check, which reports its outcome as a Result instead of
 * throwing.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.AppBuildInfo
import com.example.placeholder.data.models.MobileAppVersionCheck

interface MobileAppVersionsRepositoryContract {
    suspend fun check(buildInfo: AppBuildInfo): Result<MobileAppVersionCheck>
}
