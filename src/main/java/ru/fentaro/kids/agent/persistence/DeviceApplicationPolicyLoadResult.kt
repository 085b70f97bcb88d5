/*
 * Outcome of loading a cached policy: a nullable snapshot plus an optional error message.
 */
package ru.fentaro.kids.agent.persistence

internal data class DeviceApplicationPolicyLoadResult(
    val snapshot: DeviceApplicationPolicySnapshot?,
    val errorMessage: String? = null,
)
