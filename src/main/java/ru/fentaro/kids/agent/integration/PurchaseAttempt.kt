/*
 * Pairs a duration with two separate random operation ids, generated per instance unless given.
 */
package ru.fentaro.kids.agent.integration

import java.util.UUID

data class PurchaseAttempt(
    val durationSeconds: Int,
    val purchaseOperationId: String = UUID.randomUUID().toString(),
    val startOperationId: String = UUID.randomUUID().toString(),
)
