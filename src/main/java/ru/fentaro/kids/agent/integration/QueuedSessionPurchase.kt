/*
 * Records a queued session purchase with its retry count and last error.
 */
package ru.fentaro.kids.agent.integration

data class QueuedSessionPurchase(
    val applicationId: String,
    val durationSeconds: Int,
    val operationId: String,
    val createdAtEpochMillis: Long,
    val attemptCount: Int = 0,
    val lastError: String? = null,
)
