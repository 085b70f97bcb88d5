/*
 * Private sync result holding tasks, queued actions and a message; successful defaults to true.
 */
package ru.fentaro.kids.agent.integration

private data class DeviceTaskSyncOutcome(
    val tasks: List<DeviceTaskOccurrence>,
    val queuedActions: List<QueuedTaskAction>,
    val message: String,
    val successful: Boolean = true,
)
