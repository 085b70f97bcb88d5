/*
 * Records one application session on a device, with its tariff, purchased and used seconds, and
 * reserved, captured or refunded stars.
 */
package ru.fentaro.kids.agent.integration

data class DeviceGameSession(
    val id: String,
    val deviceId: String,
    val applicationId: String,
    val tariffPoints: Int,
    val tariffUnitSeconds: Int,
    val purchasedSeconds: Int,
    val usedSeconds: Int,
    val reservedStars: Int,
    val capturedStars: Int? = null,
    val refundedStars: Int? = null,
    val status: String,
    val replayed: Boolean,
)
