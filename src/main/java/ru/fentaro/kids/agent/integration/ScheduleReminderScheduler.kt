/*
 * Keeps a stored queue of event reminders and a set of already handled reminder keys in
 * SharedPreferences, and mirrors that queue into AlarmManager broadcasts to
 * ScheduleReminderReceiver. Each public operation reads the queue, changes it, writes it back with
 * commit(), and then schedules or cancels alarms. An alarm is found again only by rebuilding the
 * same PendingIntent from the reminder key. The decisions about what to keep, when to snooze and
 * when to repeat come from reconcileEventReminders, eventReminderSnoozeAt and
 * nextImportantReminder.
 */
package ru.fentaro.kids.agent.integration

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Планирует точные будильники для напоминаний о событиях и хранит их очередь
 * вместе с ключами уже обработанных напоминаний в SharedPreferences.
 */
class ScheduleReminderScheduler(context: Context) {
    private val appContext = context.applicationContext
    private val alarmManager = appContext.getSystemService(AlarmManager::class.java)
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Every old alarm is cancelled before reconciliation, so reminders missing from the new items
     * never fire. Handled keys are written before the new queue, and alarms are set only after
     * both writes succeed.
     */
    fun replace(childId: String, items: List<DeviceScheduleItem>) {
        val now = System.currentTimeMillis()
        val previous = cached()
        previous.forEach(::cancel)
        val reconciliation = reconcileEventReminders(
            reminders = eventRemindersForChild(childId, items, now),
            previousReminders = previous,
            handledKeys = handledKeys(),
            now = now,
        )
        saveHandledKeys(reconciliation.handledKeys)
        save(reconciliation.reminders)
        reconciliation.reminders.forEach(::schedule)
    }

    /**
     * Removes each queued alarm and any notification whose id is the key's hash code, then wipes
     * both the queue and the handled keys. Returns whether that wipe was committed.
     */
    fun clear(): Boolean {
        val notificationManager = appContext.getSystemService(NotificationManager::class.java)
        cached().forEach { reminder ->
            cancel(reminder)
            notificationManager?.cancel(reminder.key.hashCode())
        }
        return preferences.edit().clear().commit()
    }

    /**
     * Example: anchor at 10:00, trigger at 09:55, now 10:10. The reminder is kept because 10:15 is
     * later than now, and its alarm is set for now plus one second. An anchorAt that cannot be
     * parsed counts as 0, so only a future trigger keeps such a reminder. The stored copy keeps
     * its original trigger, and only the alarm gets the later time.
     */
    fun restore() {
        val now = System.currentTimeMillis()
        // Оставляем ещё не сработавшие напоминания и те, чей якорь был не более 15 минут назад;
        // уже просроченные планируем не раньше чем через секунду.
        val restored = cached().filter { reminder ->
            reminder.triggerAtMillis > now ||
                runCatching { OffsetDateTime.parse(reminder.anchorAt).toInstant().toEpochMilli() + 900_000L }
                    .getOrDefault(0L) > now
        }
        save(restored)
        restored.forEach { reminder ->
            schedule(reminder.copy(triggerAtMillis = maxOf(now + 1_000L, reminder.triggerAtMillis)))
        }
    }

    /**
     * Adding the key to the handled set lets a later replace see that this reminder was already
     * delivered.
     */
    fun markDelivered(key: String) {
        val previous = cached()
        previous.filter { it.key == key }.forEach(::cancel)
        saveHandledKeys(handledKeys() + key)
        save(previous.filterNot { it.key == key })
    }

    /**
     * Returns null and changes nothing when eventReminderSnoozeAt gives no time. The key leaves
     * the handled set so the reminder counts as pending again. Because the PendingIntent matches
     * by key, setting it again replaces any earlier alarm for the same reminder.
     */
    fun snooze(reminder: ScheduledEventReminder, delayMinutes: Int = 5): Long? {
        val now = System.currentTimeMillis()
        val triggerAt = eventReminderSnoozeAt(reminder, now, delayMinutes) ?: return null
        val updated = reminder.copy(triggerAtMillis = triggerAt)
        saveHandledKeys(handledKeys() - reminder.key)
        save(cached().filterNot { it.key == reminder.key } + updated)
        schedule(updated)
        return triggerAt
    }

    /**
     * Returns false when nextImportantReminder gives nothing. Otherwise the entry under the old
     * key is swapped for the next one in the queue.
     */
    fun scheduleNextRepeat(reminder: ScheduledEventReminder): Boolean {
        val next = nextImportantReminder(reminder, System.currentTimeMillis()) ?: return false
        saveHandledKeys(handledKeys() - reminder.key)
        save(cached().filterNot { it.key == reminder.key } + next)
        schedule(next)
        return true
    }

    /**
     * If no PendingIntent can be built, nothing is scheduled, but the queue still holds the
     * reminder.
     */
    private fun schedule(reminder: ScheduledEventReminder) {
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            reminder.triggerAtMillis,
            pendingIntent(reminder, PendingIntent.FLAG_UPDATE_CURRENT) ?: return,
        )
    }

    private fun cancel(reminder: ScheduledEventReminder) {
        // FLAG_NO_CREATE gives null when no matching intent exists, so cancelling a reminder that
        // was never scheduled does nothing.
        val pendingIntent = pendingIntent(reminder, PendingIntent.FLAG_NO_CREATE) ?: return
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    /**
     * The request code is the key's hash, and the data URI holds the encoded key. Extras do not
     * count toward intent identity, so the URI keeps reminders apart even when hash codes collide.
     * The payload travels as a JSON extra.
     */
    private fun pendingIntent(reminder: ScheduledEventReminder, flag: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            appContext,
            reminder.key.hashCode(),
            Intent(appContext, ScheduleReminderReceiver::class.java)
                .setData(Uri.parse("fentaro://event-reminder/${Uri.encode(reminder.key)}"))
                .putExtra("schedule_reminder_payload", reminder.toJson().toString()),
            PendingIntent.FLAG_IMMUTABLE or flag,
        )

    private fun cached(): List<ScheduledEventReminder> {
        val payload = preferences.getString(KEY_REMINDERS, null) ?: return emptyList()
        // Повреждённый локальный JSON не должен приводить к crash: в этом случае очередь считается пустой.
        return runCatching {
            val array = JSONArray(payload)
            // One bad element makes the whole list fail to parse, so the queue is read as empty.
            List(array.length()) { array.getJSONObject(it).toReminder() }
        }.getOrDefault(emptyList())
    }

    /**
     * Overwrites the whole queue. A failed commit throws IllegalStateException.
     */
    private fun save(reminders: List<ScheduledEventReminder>) {
        val array = JSONArray()
        reminders.forEach { array.put(it.toJson()) }
        // Синхронная запись с проверкой результата.
        if (!preferences.edit().putString(KEY_REMINDERS, array.toString()).commit()) {
            error("Не удалось сохранить расписание напоминаний")
        }
    }

    /**
     * Copied so that later + and - build new sets instead of changing the instance held by
     * preferences.
     */
    private fun handledKeys(): Set<String> =
        preferences.getStringSet(KEY_HANDLED_KEYS, emptySet()).orEmpty().toSet()

    private fun saveHandledKeys(keys: Set<String>) {
        // commit(), а не apply(): запись выполняется синхронно, а неудача приводит к исключению.
        if (!preferences.edit().putStringSet(KEY_HANDLED_KEYS, keys).commit()) {
            error("Не удалось сохранить обработанные напоминания")
        }
    }

    /**
     * A null description or message is left out, because org.json's put with a null value removes
     * the key.
     */
    private fun ScheduledEventReminder.toJson(): JSONObject =
        JSONObject()
            .put("key", key)
            .put("title", title)
            .put("description", description)
            .put("starts_at", startsAt)
            .put("lead_minutes", leadMinutes)
            .put("trigger_at_millis", triggerAtMillis)
            .put("anchor", anchor)
            .put("offset_minutes", offsetMinutes)
            .put("message", message)
            .put("anchor_at", anchorAt)
            .put("delivery_mode", deliveryMode)
            .put("repeat_interval_minutes", repeatIntervalMinutes)
            .put("repeat_count", repeatCount)
            .put("requires_acknowledgement", requiresAcknowledgement)
            .put("delivery_attempt", deliveryAttempt)

    /**
     * Missing fields get defaults. A missing offset becomes the negative lead, so lead 15 gives
     * -15. anchorAt falls back to starts_at, and a blank or literal "null" text becomes null.
     */
    private fun JSONObject.toReminder(): ScheduledEventReminder =
        ScheduledEventReminder(
            key = getString("key"),
            title = getString("title"),
            description = optString("description").takeIf { it.isNotBlank() && it != "null" },
            startsAt = getString("starts_at"),
            leadMinutes = getInt("lead_minutes"),
            triggerAtMillis = getLong("trigger_at_millis"),
            anchor = optString("anchor", "START"),
            offsetMinutes = if (has("offset_minutes")) getInt("offset_minutes") else -getInt("lead_minutes"),
            message = optString("message").takeIf { it.isNotBlank() && it != "null" },
            anchorAt = optString("anchor_at", getString("starts_at")),
            deliveryMode = optString("delivery_mode", "NORMAL"),
            repeatIntervalMinutes = optInt("repeat_interval_minutes", 5),
            repeatCount = optInt("repeat_count", 0),
            requiresAcknowledgement = optBoolean("requires_acknowledgement", false),
            deliveryAttempt = optInt("delivery_attempt", 0),
        )

    /**
     * One preferences file holds both the JSON queue and the handled key set, which is why clear
     * wipes both.
     */
    private companion object {
        const val PREFERENCES_NAME = "schedule_reminders"
        const val KEY_REMINDERS = "reminders"
        const val KEY_HANDLED_KEYS = "handled_keys"
    }
}
