/*
 * Turns a child's schedule items into time-stamped event reminders, merges them with an earlier
 * cached set, and builds the notification text, snooze times and repeat attempts for each one.
 * eventRemindersForChild produces fresh reminders, and reconcileEventReminders decides which
 * cached copies survive. The reminders travel inside broadcast PendingIntents as a JSON payload.
 * toJsonPayload and parseReminderPayload must therefore stay in step, field name for field name. A
 * user's reaction is first written to ScheduleReminderReactionQueue and then flushed on a worker
 * thread while the broadcast is held open.
 */
package ru.fentaro.kids.agent.integration

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.OffsetDateTime
import kotlin.concurrent.thread
import org.json.JSONObject
import ru.fentaro.kids.agent.persistence.ScheduleReminderReactionQueue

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

private fun BroadcastReceiver.reportReaction(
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

private fun parseReminderPayload(raw: String): ScheduledEventReminder? =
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
private fun reminderActionIntent(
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
