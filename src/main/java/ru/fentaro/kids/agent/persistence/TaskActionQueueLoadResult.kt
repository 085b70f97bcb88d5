/*
 * Pairs loaded queued task actions with an optional load error message.
 */
package ru.fentaro.kids.agent.persistence

import ru.fentaro.kids.agent.integration.QueuedTaskAction

internal data class TaskActionQueueLoadResult(
    val actions: List<QueuedTaskAction>,
    val errorMessage: String? = null,
)
