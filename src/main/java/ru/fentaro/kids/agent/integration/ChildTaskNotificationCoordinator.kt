/*
 * Turns each new task list for a child into notifications by comparing it with the list saved on
 * the previous call in private preferences. observe loads the stored snapshot, passes it with the
 * new list to detectChildTaskNotifications, shows each result through the publisher, queues
 * celebrations, and then overwrites the snapshot. refresh fetches the list from the API first. The
 * stored keys are per child, and one lock shared by all instances serialises observe and clear.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ChildTaskNotificationCoordinator(
    context: Context,
    private val api: DeviceApiClient = DeviceApiClient(),
) {
    private val appContext = context.applicationContext
    /**
     * Holds two entries per child: an "initialized_" flag and a "snapshot_" JSON array of that
     * child's tasks.
     */
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val publisher = ChildTaskNotificationPublisher(appContext)
    private val celebrationStore = ChildCelebrationStore(appContext)

    @Throws(JSONException::class)
    fun observe(childId: String, tasks: List<DeviceTaskOccurrence>): List<ChildTaskNotification> = synchronized(lock) {
        val initializationKey = "initialized_$childId"
        val snapshotKey = "snapshot_$childId"
        val initialized = preferences.getBoolean(initializationKey, false)
        // The first observation only records a snapshot and reports nothing.
        val notifications = if (initialized) {
            detectChildTaskNotifications(decode(preferences.getString(snapshotKey, null)), tasks)
        } else {
            emptyList()
        }
        // Notifications are shown and celebrations queued before the snapshot is written, so if
        // show throws, the old snapshot stays and the same changes are detected again on the next
        // call.
        notifications.forEach(publisher::show)
        celebrationStore.enqueue(childId, childCelebrationsForTasks(notifications))
        // apply writes to disk in the background, but later reads of these preferences in this
        // process see the new snapshot at once.
        preferences.edit().putBoolean(initializationKey, true).putString(snapshotKey, encode(tasks)).apply()
        notifications
    }

    fun clear(childId: String): Boolean = synchronized(lock) {
        // Removing both keys makes the next observe a first observation again; commit returns
        // whether the write succeeded.
        preferences.edit().remove("initialized_$childId").remove("snapshot_$childId").commit()
    }

    @Throws(JSONException::class)
    fun refresh(credentials: DeviceCredentials) {
        observe(credentials.childId, api.listTasks(credentials))
    }

    @Throws(JSONException::class)
    private fun encode(tasks: List<DeviceTaskOccurrence>): String = JSONArray().apply {
        tasks.forEach { task ->
            put(
                JSONObject()
                    .put("id", task.id)
                    .put("title", task.title)
                    .put("dueDate", task.dueDate)
                    .put("rewardStars", task.rewardStars)
                    .put("requiresApproval", task.requiresApproval)
                    .put("status", task.status)
                    .put("rejectionComment", task.rejectionComment),
            )
        }
    }.toString()

    /**
     * A null or blank value, or any parse failure, gives an empty list, and detection then reports
     * every current task as newly assigned.
     */
    private fun decode(value: String?): List<DeviceTaskOccurrence> {
        if (value.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(value)
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        DeviceTaskOccurrence(
                            id = item.getString("id"),
                            title = item.getString("title"),
                            dueDate = item.getString("dueDate"),
                            rewardStars = item.getInt("rewardStars"),
                            requiresApproval = item.getBoolean("requiresApproval"),
                            status = item.getString("status"),
                            rejectionComment = item.optString("rejectionComment").ifBlank { null },
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private companion object {
        const val PREFERENCES_NAME = "child_task_notifications"
        /**
         * Kept in the companion, so it guards every instance in the process, not just one.
         */
        val lock = Any()
    }
}
