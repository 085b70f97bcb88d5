/*
 * Holds one device task action with its operation ID, creation time, attempt count and optional
 * last failure details.
 */
package ru.fentaro.kids.agent.integration

data class QueuedTaskAction(
    val occurrenceId: String,
    val action: DeviceTaskAction,
    val operationId: String,
    val createdAtEpochMillis: Long,
    val attemptCount: Int = 0,
    val lastError: String? = null,
    val failureKind: TaskActionFailureKind? = null
)
