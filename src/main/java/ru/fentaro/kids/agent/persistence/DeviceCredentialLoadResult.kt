/*
 * Holds loaded device credentials, or null with an optional error message.
 */
package ru.fentaro.kids.agent.persistence

import ru.fentaro.kids.agent.integration.DeviceCredentials

internal data class DeviceCredentialLoadResult(
    val credentials: DeviceCredentials?,
    val errorMessage: String? = null,
)
