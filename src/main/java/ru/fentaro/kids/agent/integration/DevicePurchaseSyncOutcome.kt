/*
 * Holds the queued session purchases, the newest game session and an optional message.
 */
package ru.fentaro.kids.agent.integration

private data class DevicePurchaseSyncOutcome(
    val queuedPurchases: List<QueuedSessionPurchase>,
    val latestSession: DeviceGameSession?,
    val message: String? = null,
)
