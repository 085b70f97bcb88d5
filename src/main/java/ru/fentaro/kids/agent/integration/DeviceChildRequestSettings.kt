/*
 * Holds a main enabled switch plus one flag per request category.
 */
package ru.fentaro.kids.agent.integration

data class DeviceChildRequestSettings(
    val enabled: Boolean,
    val starsEnabled: Boolean,
    val tasksEnabled: Boolean,
    val timeEnabled: Boolean,
    val otherEnabled: Boolean,
)
