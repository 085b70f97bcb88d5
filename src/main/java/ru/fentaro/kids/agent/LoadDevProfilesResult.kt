/*
 * Loads the dev family's profiles from the server and returns any thrown error as a failed Result.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.DevProfile
import ru.fentaro.kids.agent.integration.DeviceApiClient

suspend fun loadDevProfilesResult(api: DeviceApiClient, serverUrl: String): Result<List<DevProfile>> = try {
    Result.success(api.listDevProfiles(serverUrl, AppRuntimeConfig.devFamilyId))
} catch (throwable: Throwable) {
    Result.failure(throwable)
}
