/*
 * One application's access rule for a device: mode, optional tariff and focus blocking.
 */
package ru.fentaro.kids.agent.integration

data class DeviceApplicationPolicy(
    val id: String,
    val deviceId: String,
    val applicationId: String,
    val displayName: String,
    val mode: String,
    val tariffPoints: Int?,
    val tariffUnitSeconds: Int?,
    val focusBlocked: Boolean = false,
)
