/*
 * Handles reminder broadcasts that carry a serialized reminder. The broadcast is either a button
 * action from an earlier notification or a due reminder to show. Acknowledge and snooze actions
 * cancel the shown notification, update the scheduler, report the reaction and stop. Otherwise the
 * receiver creates the channel for the reminder's delivery mode, posts the notification and asks
 * the scheduler for the next repeat.
 */
package ru.fentaro.kids.agent.integration

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.fentaro.kids.agent.MainActivity
import ru.fentaro.kids.agent.R

class ScheduleReminderReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent?,
    ) {
        // Broadcasts with no payload, or with one that fails to parse, are dropped without any
        // output.
        val payload = intent?.getStringExtra("schedule_reminder_payload") ?: return
        val reminder = parseReminderPayload(payload) ?: return

        val manager = requireNotNull(context.getSystemService(NotificationManager::class.java))
        val scheduler = ScheduleReminderScheduler(context)
        when (intent.action) {
            "ru.fentaro.kids.agent.action.EVENT_PREPARING" -> {
                scheduler.markDelivered(reminder.key)
                // The notification id is the key's hashCode, the same value notify uses below, so
                // this removes the posted reminder.
                manager.cancel(reminder.key.hashCode())
                reportReaction(context = context, reminder = reminder, action = "ACKNOWLEDGED")
                return
            }
            "ru.fentaro.kids.agent.action.EVENT_SNOOZE" -> {
                // A null delivery time means nothing was rescheduled, so no SNOOZED reaction is
                // reported.
                val deliveryTime = scheduler.snooze(reminder, reminder.repeatIntervalMinutes)
                manager.cancel(reminder.key.hashCode())
                if (deliveryTime != null) {
                    reportReaction(context, reminder, "SNOOZED", deliveryTime)
                }
                return
            }
        }
        val important = reminder.deliveryMode == "IMPORTANT"
        // Importance and vibration cannot be changed on an existing channel, so each delivery mode
        // has its own channel id. Creating the channel again on each delivery only refreshes its
        // name and description.
        val channelId =
            if (important) "family_event_reminders_important_v1" else "family_event_reminders_normal_v2"
        manager.createNotificationChannel(
            NotificationChannel(
                channelId,
                if (important) "Важные напоминания" else "События семьи",
                if (important) {
                    NotificationManager.IMPORTANCE_HIGH
                } else {
                    NotificationManager.IMPORTANCE_DEFAULT
                },
            ).apply {
                description =
                    if (important) {
                        "Важные напоминания, которые ждут подтверждения"
                    } else {
                        "Обычные напоминания о семейных событиях"
                    }
                enableVibration(important)
            },
        )
        val openApplication = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The request code is the key's hash, so each reminder gets its own pending intent.
        // FLAG_UPDATE_CURRENT refreshes it when the same reminder fires again.
        val contentIntent = PendingIntent.getActivity(
            context,
            reminder.key.hashCode(),
            openApplication,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Only reminders anchored at START with a zero or negative offset count as the event
        // start. For example, START with offset 0 qualifies, but START with offset 15 does not.
        val startEvent = reminder.anchor == "START" && reminder.offsetMinutes <= 0
        // Both action intents are built here but attached only to start or important reminders.
        val acknowledgeIntent = reminderActionIntent(
            context = context,
            reminder = reminder,
            action = "ru.fentaro.kids.agent.action.EVENT_PREPARING",
            salt = 1,
        )
        val snoozeIntent = reminderActionIntent(
            context = context,
            reminder = reminder,
            action = "ru.fentaro.kids.agent.action.EVENT_SNOOZE",
            salt = 2,
        )
        val notification = Notification.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(
                when {
                    important -> "Важно: ${reminder.title}"
                    startEvent -> "Пора готовиться"
                    else -> "Напоминание: ${reminder.title}"
                },
            )
            .setContentText(eventReminderText(reminder))
            .setStyle(
                Notification.BigTextStyle().bigText(
                    listOfNotNull(eventReminderText(reminder), reminder.description)
                        .joinToString("\n"),
                ),
            )
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setOnlyAlertOnce(false)
        // The acknowledge button reads "Понятно" for important reminders and "Собираюсь" for start
        // reminders. The snooze button shows the repeat interval; it is offered only where a snooze
        // would ring again, so not on an ordinary reminder once its event has started.
        if (startEvent || important) {
            notification
                .addAction(
                    Notification.Action.Builder(
                        null,
                        if (important) "Понятно" else "Собираюсь",
                        acknowledgeIntent,
                    ).build(),
                )
            if (eventReminderSnoozeAt(reminder, System.currentTimeMillis(), reminder.repeatIntervalMinutes) != null) {
                notification.addAction(
                    Notification.Action.Builder(
                        null,
                        "Через ${reminder.repeatIntervalMinutes} мин",
                        snoozeIntent,
                    ).build(),
                )
            }
        }
        manager.notify(reminder.key.hashCode(), notification.build())

        // When scheduleNextRepeat returns false, this delivery is the last one, so the reminder is
        // marked delivered, just as on acknowledge.
        if (!scheduler.scheduleNextRepeat(reminder)) {
            scheduler.markDelivered(reminder.key)
        }
    }
}
