/*
 * Switches for four device modules, all enabled unless a caller turns them off.
 */
package ru.fentaro.kids.agent.integration

data class DeviceModuleProfile(
    val calendarEnabled: Boolean = true,
    val tasksEnabled: Boolean = true,
    val rewardsEnabled: Boolean = true,
    val screenTimeEnabled: Boolean = true,
)
