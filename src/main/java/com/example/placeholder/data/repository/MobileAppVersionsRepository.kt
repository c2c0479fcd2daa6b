/*
 * Sends the current build's platform and build number, under a fixed application name, to the
 * version-check API and wraps the answer in a Result. Errors come back as a failure result rather
 * than being thrown, except coroutine cancellation.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.api.MobileAppVersionsApi
import com.example.placeholder.data.models.AppBuildInfo
import com.example.placeholder.data.models.CheckMobileAppVersionRequest
import com.example.placeholder.data.models.MobileAppVersionCheck
import java.util.concurrent.CancellationException

class MobileAppVersionsRepository(
    private val api: MobileAppVersionsApi,
) : MobileAppVersionsRepositoryContract {

    override suspend fun check(buildInfo: AppBuildInfo): Result<MobileAppVersionCheck> {
        return try {
            val envelope = api.check(
                CheckMobileAppVersionRequest(
                    application = SUPERVISOR_APP_NAME,
                    platform = buildInfo.platform,
                    currentBuildNumber = buildInfo.currentBuildNumber,
                ),
            )
            // A null data field is turned into a thrown MissingResponseDataException rather than a
            // success, so callers never receive an empty check.
            Result.success(envelope.data ?: throw MissingResponseDataException())
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    private companion object {
        /**
         * Sent as the application in every request, whatever the build info says.
         */
        const val SUPERVISOR_APP_NAME = "Supervisor"
    }
}
