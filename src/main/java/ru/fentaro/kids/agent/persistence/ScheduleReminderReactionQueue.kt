/*
 * Keeps reactions to schedule reminders in a private SharedPreferences JSON array until they can
 * be reported to the device API. `enqueue` builds a reaction with a deterministic operation id and
 * rewrites the whole stored list. `flush` reads that list, reports each entry with the stored
 * device credentials, and writes back only failures judged retryable. Every public method is
 * synchronized on the instance, so these read-modify-write sequences never interleave within one
 * queue object.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import android.content.SharedPreferences
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.ScheduledEventReminder

class ScheduleReminderReactionQueue(
    context: Context
) {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences = appContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    @Synchronized
    fun enqueue(
        reminder: ScheduledEventReminder,
        action: String,
        snoozedUntilMillis: Long? = null
    ): QueuedScheduleReminderReaction {
        // The operation id is derived from the reminder, action and trigger time, so repeated reactions collapse into one.
        val reaction = QueuedScheduleReminderReaction(
            reminderKey = reminder.key,
            action = action,
            snoozedUntil = snoozedUntilMillis?.let { Instant.ofEpochMilli(it).toString() },
            operationId = UUID.nameUUIDFromBytes(
                "${reminder.key}:$action:${reminder.triggerAtMillis}".toByteArray(StandardCharsets.UTF_8)
            ).toString()
        )
        // `distinctBy` keeps the first occurrence, so the entry already stored wins. A repeat with
        // a new `snoozedUntilMillis` but the same key, action and trigger time keeps the old
        // snooze value.
        save((load() + reaction).distinctBy { it.operationId })
        return reaction
    }

    @Synchronized
    fun flush(
        api: DeviceApiClient = DeviceApiClient()
    ): Int {
        // Without stored credentials nothing is sent, the queue is left untouched, and 0 is
        // returned.
        val credentials = DeviceCredentialStore(appContext).load().credentials ?: return 0
        var delivered = 0
        val remaining = mutableListOf<QueuedScheduleReminderReaction>()
        load().forEach { reaction ->
            runCatching {
                api.reportScheduleReminderReaction(
                    credentials = credentials,
                    reminderKey = reaction.reminderKey,
                    action = reaction.action,
                    snoozedUntil = reaction.snoozedUntil,
                    operationId = reaction.operationId,
                )
            }.onSuccess {
                delivered += 1
            }.onFailure { error ->
                if (scheduleReminderReactionShouldRetry(error)) {
                    remaining += reaction
                }
            }
        }
        // The whole list is replaced, not merged. This is consistent only because `enqueue` cannot
        // run in between on the same instance.
        save(remaining)
        return delivered
    }

    @Synchronized
    fun clear(): Boolean =
        runCatching {
            // `save` throws `IllegalStateException` when the commit fails, and `runCatching` turns
            // that into a false result.
            save(emptyList())
        }.isSuccess

    @Synchronized
    internal fun load(): List<QueuedScheduleReminderReaction> {
        val raw = preferences.getString(KEY_REACTIONS, null) ?: return emptyList()
        // Malformed JSON or a missing required field anywhere makes the entire queue read as
        // empty, not partially loaded.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                QueuedScheduleReminderReaction(
                    reminderKey = item.getString("reminder_key"),
                    action = item.getString("action"),
                    snoozedUntil = item.optString("snoozed_until").takeIf {
                        // `JSONObject.put` with a null value removes the key, so `optString`
                        // yields an empty string. The literal "null" is also treated as absent.
                        it.isNotBlank() && it != "null"
                    },
                    operationId = item.getString("operation_id"),
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun save(reactions: List<QueuedScheduleReminderReaction>) {
        val array = JSONArray()
        reactions.forEach { reaction ->
            array.put(
                JSONObject()
                    .put("reminder_key", reaction.reminderKey)
                    .put("action", reaction.action)
                    .put("snoozed_until", reaction.snoozedUntil)
                    .put("operation_id", reaction.operationId)
            )
        }
        // `commit` writes synchronously. A false result throws through `check`, so `enqueue` and
        // `flush` propagate the failure.
        check(preferences.edit().putString(KEY_REACTIONS, array.toString()).commit()) {
            "Не удалось сохранить реакцию на напоминание"
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "schedule_reminder_reactions"
        const val KEY_REACTIONS = "pending"
    }
}
