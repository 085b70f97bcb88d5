/*
 * Keeps a stored queue of event reminders and a set of already handled reminder keys in
 * SharedPreferences, and mirrors that queue into AlarmManager broadcasts to
 * ScheduleReminderReceiver. Each public operation reads the queue, changes it, writes it back with
 * commit(), and then schedules or cancels alarms. An alarm is found again only by rebuilding the
 * same PendingIntent from the reminder key. The decisions about what to keep, when to snooze and
 * when to repeat come from reconcileEventReminders, eventReminderSnoozeAt and
 * nextImportantReminder.
 *
 * The top-level functions turn a child's schedule items into time-stamped event reminders, merge
 * them with an earlier cached set, and build the notification text, snooze times and repeat
 * attempts for each one.
 * eventRemindersForChild produces fresh reminders, and reconcileEventReminders decides which
 * cached copies survive. The reminders travel inside broadcast PendingIntents as a JSON payload.
 * toJsonPayload and parseReminderPayload must therefore stay in step, field name for field name. A
 * user's reaction is first written to ScheduleReminderReactionQueue and then flushed on a worker
 * thread while the broadcast is held open.
 */
package ru.fentaro.kids.agent.integration

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import java.time.OffsetDateTime
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import ru.fentaro.kids.agent.persistence.ScheduleReminderReactionQueue

/**
 * Планирует точные будильники для напоминаний о событиях и хранит их очередь
 * вместе с ключами уже обработанных напоминаний в SharedPreferences.
 */
class ScheduleReminderScheduler(context: Context) {
    private val appContext = context.applicationContext
    private val alarmManager = requireNotNull(appContext.getSystemService(AlarmManager::class.java))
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
            generated = eventRemindersForChild(childId, items, now),
            cached = previous,
            handledKeys = handledKeys(),
            nowMillis = now,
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
     * reminder. The alarm is exact, also in doze; where the user has not allowed exact alarms
     * (API 31+), the system's inexact alarm is the one left.
     */
    private fun schedule(reminder: ScheduledEventReminder) {
        val operation = pendingIntent(reminder, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.triggerAtMillis, operation)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.triggerAtMillis, operation)
        }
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
                .putExtra("schedule_reminder_payload", reminder.toJsonPayload().toString()),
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
        reminders.forEach { array.put(it.toJsonPayload()) }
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

private const val ACTION_PREPARING = "ru.fentaro.kids.agent.action.EVENT_PREPARING"

private const val ACTION_SNOOZE = "ru.fentaro.kids.agent.action.EVENT_SNOOZE"

/**
 * END codes are offset from this base so they stay apart from START codes, which are negated
 * offsets.
 */
private const val END_REMINDER_REACTION_CODE_BASE: Int = 100_000

/**
 * Feeds the reminder key, so the same reminder always gets the same key. A START reminder 15
 * minutes early (offset -15) gives 15. An END reminder 5 minutes after the end gives 100005.
 */
public fun eventReminderReactionCode(anchor: String, offsetMinutes: Int): Int =
  if (anchor == "END") END_REMINDER_REACTION_CODE_BASE + offsetMinutes else -offsetMinutes

private const val EXTRA_PAYLOAD = "schedule_reminder_payload"

private const val NORMAL_CHANNEL_ID = "family_event_reminders_normal_v2"

private const val IMPORTANT_CHANNEL_ID = "family_event_reminders_important_v1"

public fun reconcileEventReminders(
  generated: List<ScheduledEventReminder>,
  cached: List<ScheduledEventReminder>,
  handledKeys: Set<String>,
  nowMillis: Long,
): ReminderReconciliation {
  // A linked set keeps the generated order for the intersection below.
  val generatedKeys = generated.mapTo(linkedSetOf()) { it.key }
  // Handled keys that are still generated are dropped from the result and returned to the caller.
  // Handled keys that are no longer generated are left out of the returned set.
  val retiredHandledKeys = handledKeys intersect generatedKeys
  val cachedByKey = cached.associateBy { it.key }
  val reminders = generated.filterNot { it.key in retiredHandledKeys }.map { current ->
    val previous = cachedByKey[current.key]
    // The cached copy is kept only when every user-visible and delivery field matches and its
    // trigger is still in the future. This keeps a snoozed or repeated trigger time and its
    // deliveryAttempt, which a fresh copy would reset.
    if (
      previous != null &&
      previous.anchorAt == current.anchorAt &&
      previous.title == current.title &&
      previous.description == current.description &&
      previous.message == current.message &&
      previous.deliveryMode == current.deliveryMode &&
      previous.repeatIntervalMinutes == current.repeatIntervalMinutes &&
      previous.repeatCount == current.repeatCount &&
      previous.requiresAcknowledgement == current.requiresAcknowledgement &&
      previous.triggerAtMillis > nowMillis
    ) {
      previous
    } else {
      current
    }
  }
  return ReminderReconciliation(reminders, retiredHandledKeys)
}

public fun eventRemindersForChild(
  childId: String,
  items: List<DeviceScheduleItem>,
  nowMillis: Long,
): List<ScheduledEventReminder> =
  items.flatMap { item ->
    val startsAt = item.startsAt ?: return@flatMap emptyList()
    // An unparsable start drops every reminder of the item. An unparsable end only drops
    // END-anchored reminders.
    val startInstant = runCatching { OffsetDateTime.parse(startsAt).toInstant().toEpochMilli() }.getOrNull()
      ?: return@flatMap emptyList()
    val endInstant = item.endsAt
      ?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
    item.reminders
      .asSequence()
      .filter { it.kind == "CHILD" && it.recipientId == childId }
      .mapNotNull { reminder ->
        val anchorInstant = (if (reminder.anchor == "END") endInstant else startInstant)
          ?: return@mapNotNull null
        val triggerAt = anchorInstant + reminder.offsetMinutes * 60_000L
        val catchUpWindowEnd = anchorInstant + 15 * 60_000L
        // A reminder is skipped only when both its trigger and the 15-minute catch-up window after
        // the anchor are past. For a start at 10:00 with offset -15 and now at 10:05, it is kept
        // and fires one second from now; at 10:20 it is dropped.
        if (triggerAt <= nowMillis && catchUpWindowEnd <= nowMillis) return@mapNotNull null
        val reactionCode = eventReminderReactionCode(reminder.anchor, reminder.offsetMinutes)
        ScheduledEventReminder(
          key = "${item.id}:$reactionCode:$childId",
          title = item.title,
          description = item.description,
          startsAt = startsAt,
          leadMinutes = reminder.leadMinutes,
          triggerAtMillis = maxOf(nowMillis + 1_000L, triggerAt),
          anchor = reminder.anchor,
          offsetMinutes = reminder.offsetMinutes,
          message = reminder.message,
          anchorAt = if (reminder.anchor == "END") item.endsAt.orEmpty() else startsAt,
          deliveryMode = reminder.deliveryMode,
          repeatIntervalMinutes = reminder.repeatIntervalMinutes,
          repeatCount = reminder.repeatCount,
          requiresAcknowledgement = reminder.requiresAcknowledgement,
        )
      }
      .toList()
  }

/**
 * An explicit message always wins. Otherwise END reminders are phrased by the sign of
 * offsetMinutes, and START reminders by leadMinutes, where any multiple of 1440 gets the next-day
 * wording.
 */
public fun eventReminderText(reminder: ScheduledEventReminder): String = when {
  !reminder.message.isNullOrBlank() -> reminder.message
  reminder.anchor == "END" && reminder.offsetMinutes == 0 ->
    "${reminder.title} закончилось"
  reminder.anchor == "END" && reminder.offsetMinutes > 0 ->
    "После события «${reminder.title}» прошло ${reminder.offsetMinutes} мин."
  reminder.anchor == "END" ->
    "До окончания события «${reminder.title}» ${-reminder.offsetMinutes} мин."
  reminder.leadMinutes == 0 -> "${reminder.title} начинается сейчас"
  reminder.leadMinutes < 60 ->
    "Через ${reminder.leadMinutes} мин. — ${reminder.title}. Пора собираться!"
  reminder.leadMinutes == 60 ->
    "Через час — ${reminder.title}. Пора готовиться!"
  reminder.leadMinutes % 1_440 == 0 ->
    "Завтра — ${reminder.title}. Не забудь подготовиться!"
  else -> "Скоро — ${reminder.title}. Пора готовиться!"
}

/** A snooze never moves a reminder past the event start; once the event has started only IMPORTANT reminders can be snoozed. */
public fun eventReminderSnoozeAt(
  reminder: ScheduledEventReminder,
  nowMillis: Long,
  delayMinutes: Int = 5,
): Long? {
  // An unparsable startsAt means the reminder cannot be snoozed at all.
  val startsAt = runCatching { OffsetDateTime.parse(reminder.startsAt).toInstant().toEpochMilli() }.getOrNull()
    ?: return null
  if (startsAt <= nowMillis) {
    return if (reminder.deliveryMode == "IMPORTANT") nowMillis + delayMinutes * 60_000L else null
  }
  // The snooze time is capped at the start. With now 9:50, start 9:52 and a 5-minute delay, the
  // result is 9:52.
  return minOf(nowMillis + delayMinutes * 60_000L, startsAt)
}

public fun nextImportantReminder(
  reminder: ScheduledEventReminder,
  nowMillis: Long,
): ScheduledEventReminder? {
  if (reminder.deliveryMode != "IMPORTANT") return null
  // With repeatCount 3, attempts 0 to 2 each yield one more copy, so a repeatCount of 0 never
  // repeats.
  if (reminder.deliveryAttempt >= reminder.repeatCount) return null
  // The interval is clamped so that 2 becomes 5 and 90 becomes 60.
  val interval = reminder.repeatIntervalMinutes.coerceIn(5, 60)
  return reminder.copy(
    triggerAtMillis = nowMillis + interval * 60_000L,
    deliveryAttempt = reminder.deliveryAttempt + 1,
  )
}

internal fun BroadcastReceiver.reportReaction(
  context: Context,
  reminder: ScheduledEventReminder,
  action: String,
  snoozedUntilMillis: Long? = null,
) {
  // goAsync keeps the broadcast alive past onReceive, so finish must be called on every path
  // below.
  val pendingResult: BroadcastReceiver.PendingResult? = goAsync()
  val queue = ScheduleReminderReactionQueue(context)
  // The reaction is enqueued on the receiver's thread. If that fails, the broadcast is released
  // and nothing is flushed.
  runCatching { queue.enqueue(reminder, action, snoozedUntilMillis) }
    .onFailure {
      pendingResult?.finish()
      return
    }
  thread(name = "schedule-reminder-reaction") {
    // The flush runs off the main thread, and finally releases the broadcast even when the flush
    // throws.
    try { queue.flush() } finally { pendingResult?.finish() }
  }
}

/**
 * JSONObject.put with a null value removes the key, so null description or message are simply
 * absent here.
 */
private fun ScheduledEventReminder.toJsonPayload(): JSONObject =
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

internal fun parseReminderPayload(raw: String): ScheduledEventReminder? =
  runCatching {
    val json = JSONObject(raw)
    ScheduledEventReminder(
      key = json.getString("key"),
      title = json.getString("title"),
      description = json.optString("description").takeUnless { it.isBlank() || it == "null" },
      startsAt = json.getString("starts_at"),
      leadMinutes = json.getInt("lead_minutes"),
      triggerAtMillis = json.getLong("trigger_at_millis"),
      anchor = json.optString("anchor", "START"),
      offsetMinutes = if (json.has("offset_minutes")) json.getInt("offset_minutes") else -json.getInt("lead_minutes"),
      message = json.optString("message").takeUnless { it.isBlank() || it == "null" },
      anchorAt = json.optString("anchor_at", json.getString("starts_at")),
      deliveryMode = json.optString("delivery_mode", "NORMAL"),
      repeatIntervalMinutes = json.optInt("repeat_interval_minutes", 5),
      repeatCount = json.optInt("repeat_count", 0),
      requiresAcknowledgement = json.optBoolean("requires_acknowledgement", false),
      deliveryAttempt = json.optInt("delivery_attempt", 0),
    )
  }.getOrNull()

/**
 * Intent equality ignores extras, so salt and the encoded key go into the data URI. This keeps
 * each reminder's actions as separate PendingIntents. FLAG_UPDATE_CURRENT then replaces the
 * payload of a matching one.
 */
internal fun reminderActionIntent(
  context: Context,
  reminder: ScheduledEventReminder,
  action: String,
  salt: Int,
): PendingIntent =
  PendingIntent.getBroadcast(
    context,
    reminder.key.hashCode() xor salt,
    Intent(context, ScheduleReminderReceiver::class.java)
      .setAction(action)
      .setData(Uri.parse("fentaro://event-reminder/action/$salt/${Uri.encode(reminder.key)}"))
      .putExtra(EXTRA_PAYLOAD, reminder.toJsonPayload().toString()),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )
