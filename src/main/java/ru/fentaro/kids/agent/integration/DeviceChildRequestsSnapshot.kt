/*
 * Groups request settings, the module profile and the request list into one immutable value.
 */
package ru.fentaro.kids.agent.integration

data class DeviceChildRequestsSnapshot(
    val settings: DeviceChildRequestSettings,
    val modules: DeviceModuleProfile,
    val requests: List<DeviceChildAssistanceRequest>,
)
