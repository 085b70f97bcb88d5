/*
 * Policies fetched from the server with their optional revision.
 */
package ru.fentaro.kids.agent.integration

data class DeviceApplicationPolicyRead(
    val policies: List<DeviceApplicationPolicy>,
    val revision: String?,
)
