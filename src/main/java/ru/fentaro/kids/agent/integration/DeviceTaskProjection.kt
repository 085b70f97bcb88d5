/*
 * Overlays queued task actions onto server task occurrences so each shows its expected local
 * status, then drops completed ones.
 */
package ru.fentaro.kids.agent.integration

object DeviceTaskProjection {
    fun apply(
        tasks: List<DeviceTaskOccurrence>,
        queuedActions: List<QueuedTaskAction>,
    ): List<DeviceTaskOccurrence> {
        // Each task folds only its own actions in queue order, skipping those whose failure blocks
        // automatic retry; tasks without actions pass through unchanged.
        val actionsByOccurrence = queuedActions.groupBy { it.occurrenceId }
        return tasks.map { task ->
            actionsByOccurrence[task.id].orEmpty()
                .filterNot { action -> action.failureKind?.blocksAutomaticRetry == true }
                .fold(task) { current, action ->
                    when (action.action) {
                        DeviceTaskAction.START -> current.copy(status = "IN_PROGRESS")
                        // START then SUBMIT with requiresApproval false yields COMPLETED, so the
                        // task disappears from the result.
                        DeviceTaskAction.SUBMIT -> current.copy(
                            status = if (current.requiresApproval) "PENDING_APPROVAL" else "COMPLETED",
                            rejectionComment = null,
                        )
                    }
                }
        }.filterNot { task -> task.status == "COMPLETED" }
    }
}
