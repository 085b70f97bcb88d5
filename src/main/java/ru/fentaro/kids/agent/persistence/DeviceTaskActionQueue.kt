/*
 * Keeps the child's pending task actions as one JSON string in private shared preferences and
 * rewrites the whole list on every change. Each mutating call loads through requireHealthyLoad,
 * builds a new list, saves it with a synchronous commit and returns what it saved. Every public
 * method synchronizes on the instance, so these read-modify-write steps don't interleave within
 * one queue object.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import java.util.UUID
import ru.fentaro.kids.agent.integration.DeviceTaskAction
import ru.fentaro.kids.agent.integration.QueuedTaskAction
import ru.fentaro.kids.agent.integration.TaskActionFailureKind

/**
 * Stores child task actions on the device in an offline queue.
 */
class DeviceTaskActionQueue(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    internal fun load(): TaskActionQueueLoadResult {
        val encoded = preferences.getString(KEY_ACTIONS, null) ?: return TaskActionQueueLoadResult(emptyList())
        return runCatching { DeviceTaskActionQueueCodec.decode(encoded) }
            .fold(
                onSuccess = { TaskActionQueueLoadResult(it) },
                onFailure = {
                    TaskActionQueueLoadResult(
                        actions = emptyList(),
                        errorMessage = "Локальная очередь действий повреждена",
                    )
                },
            )
    }

    @Synchronized
    fun enqueue(
        occurrenceId: String,
        action: DeviceTaskAction,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): List<QueuedTaskAction> {
        val queued = requireHealthyLoad() + QueuedTaskAction(
            occurrenceId = occurrenceId,
            action = action,
            operationId = UUID.randomUUID().toString(),
            createdAtEpochMillis = nowEpochMillis,
        )
        check(save(queued)) { "Не удалось сохранить действие в offline-очередь" }
        return queued
    }

    @Synchronized
    fun complete(operationId: String): List<QueuedTaskAction> = discard(operationId)

    @Synchronized
    fun discard(operationId: String): List<QueuedTaskAction> {
        // An unknown id leaves the list unchanged, yet it is still saved and returned.
        val updated = requireHealthyLoad().filterNot { it.operationId == operationId }
        check(save(updated)) { "Не удалось подтвердить отправку локального действия" }
        return updated
    }

    @Synchronized
    fun recordFailure(
        operationId: String,
        message: String,
        failureKind: TaskActionFailureKind,
    ): List<QueuedTaskAction> {
        // Only the matching entry changes; for example, attemptCount 2 becomes 3, and a
        // 700-character message is stored as its first 500.
        val updated = requireHealthyLoad().map { action ->
            if (action.operationId == operationId) {
                action.copy(
                    attemptCount = action.attemptCount + 1,
                    lastError = message.take(MAX_ERROR_LENGTH),
                    failureKind = failureKind,
                )
            } else {
                action
            }
        }
        check(save(updated)) { "Не удалось обновить offline-очередь" }
        return updated
    }

    @Synchronized
    fun clear(): Boolean = preferences.edit()
        .remove(KEY_ACTIONS)
        .commit()

    /**
     * Throws instead of returning the empty list from a damaged load, so a mutation never
     * overwrites unreadable data with a shorter list.
     */
    private fun requireHealthyLoad(): List<QueuedTaskAction> = load()
        .also { result -> check(result.errorMessage == null) { result.errorMessage.orEmpty() } }
        .actions

    private fun save(actions: List<QueuedTaskAction>): Boolean = preferences.edit()
        .putString(KEY_ACTIONS, DeviceTaskActionQueueCodec.encode(actions))
        .commit()

    private companion object {
        const val PREFERENCES_NAME = "device_task_action_queue"
        const val KEY_ACTIONS = "actions_json"
        const val MAX_ERROR_LENGTH = 500
    }
}
