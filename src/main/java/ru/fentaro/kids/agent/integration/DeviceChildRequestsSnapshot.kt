/*
 * Groups request settings, the module profile and the request list into one immutable value.
 */
package ru.fentaro.kids.agent.integration

data class DeviceChildRequestsSnapshot(
    val settings: DeviceChildRequestSettings,
    val modules: DeviceModuleProfile,
    val requests: List<DeviceChildAssistanceRequest>,
) {
    /**
     * The same snapshot under [profile]: a request kind stays offered only while the module it
     * asks for (stars, tasks, screen time) is on.
     */
    fun forModuleProfile(profile: DeviceModuleProfile): DeviceChildRequestsSnapshot = copy(
        settings = settings.copy(
            starsEnabled = settings.starsEnabled && profile.rewardsEnabled,
            tasksEnabled = settings.tasksEnabled && profile.tasksEnabled,
            timeEnabled = settings.timeEnabled && profile.screenTimeEnabled,
        ),
        modules = profile,
    )
}
