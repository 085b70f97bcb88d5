/*
 * Synced policies plus the number of applications the device reported.
 */
package ru.fentaro.kids.agent.integration

data class DeviceApplicationPolicySyncResult(
    val policies: List<DeviceApplicationPolicy>,
    val reportedApplicationCount: Int,
)
