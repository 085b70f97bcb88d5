/*
 * Serializes queued task actions to a JSON array string and back, storing the DeviceTaskAction and
 * TaskActionFailureKind enums by their constant names. Renaming or removing an enum constant makes
 * older stored entries fail to decode.
 */
package ru.fentaro.kids.agent.persistence

import org.json.JSONArray
import org.json.JSONObject
import ru.fentaro.kids.agent.integration.DeviceTaskAction
import ru.fentaro.kids.agent.integration.QueuedTaskAction
import ru.fentaro.kids.agent.integration.TaskActionFailureKind

internal object DeviceTaskActionQueueCodec {

    fun encode(actions: List<QueuedTaskAction>): String = JSONArray().apply {
        actions.forEach { action ->
            put(
                JSONObject().apply {
                    put("occurrenceId", action.occurrenceId)
                    put("action", action.action.name)
                    put("operationId", action.operationId)
                    put("createdAtEpochMillis", action.createdAtEpochMillis)
                    put("attemptCount", action.attemptCount)
                    put("lastError", action.lastError ?: JSONObject.NULL)
                    // A missing failure kind is written as JSON null and read back as null.
                    put("failureKind", action.failureKind?.name ?: JSONObject.NULL)
                },
            )
        }
    }.toString()

    fun decode(encoded: String): List<QueuedTaskAction> {
        val array = JSONArray(encoded)
        return buildList {
            repeat(array.length()) { index ->
                val obj = array.getJSONObject(index)
                add(
                    QueuedTaskAction(
                        occurrenceId = obj.getString("occurrenceId"),
                        action = DeviceTaskAction.valueOf(obj.getString("action")),
                        operationId = obj.getString("operationId"),
                        createdAtEpochMillis = obj.getLong("createdAtEpochMillis"),
                        attemptCount = obj.optInt("attemptCount", 0),
                        lastError = if (obj.isNull("lastError")) null else obj.getString("lastError"),
                        failureKind = if (obj.isNull("failureKind")) null else
                            TaskActionFailureKind.valueOf(obj.getString("failureKind")),
                    ),
                )
            }
        }
    }
}
