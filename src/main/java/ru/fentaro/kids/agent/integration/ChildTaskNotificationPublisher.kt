/*
 * Posts a system notification for one detected task change that opens MainActivity when tapped.
 * show builds the text with childTaskNotificationContent and derives one id from the kind and task
 * id. It uses that id as both the PendingIntent request code and the notification id. An approved
 * task with stars counts as a reward: it is grouped, expires sooner, and is also handed to the
 * reward tray.
 */
package ru.fentaro.kids.agent.integration

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import org.json.JSONException

import ru.fentaro.kids.agent.MainActivity
import ru.fentaro.kids.agent.R

internal class ChildTaskNotificationPublisher(context: Context) {
    private val appContext = context.applicationContext
    private val manager = requireNotNull(appContext.getSystemService(NotificationManager::class.java))
    private val rewardTray = ChildRewardNotificationTray(appContext)

    @Throws(JSONException::class)
    fun show(notification: ChildTaskNotification) {
        // Runs on every show; registering an existing channel id again does not add a second
        // channel.
        ensureChannel()
        val content = childTaskNotificationContent(notification)
        // For example "APPROVED:42"; posting the same kind for the same task again replaces the
        // earlier notification instead of adding another.
        val key = "${notification.kind}:${notification.task.id}"
        val launchIntent = Intent(appContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            key.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val isReward = notification.kind == ChildTaskNotificationKind.APPROVED &&
            notification.task.rewardStars > 0
        val notificationBuilder = Notification.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setStyle(Notification.BigTextStyle().bigText(content.body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setTimeoutAfter(if (isReward) CHILD_REWARD_NOTIFICATION_TTL_MILLIS else CHILD_TASK_NOTIFICATION_TTL_MILLIS)
            .setCategory(Notification.CATEGORY_STATUS)
        // With GROUP_ALERT_CHILDREN, only the individual notifications in the group alert, not the
        // group summary.
        if (isReward) notificationBuilder.setGroup(CHILD_REWARD_NOTIFICATION_GROUP).setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
        val childNotification = notificationBuilder.build()
        manager.notify(key.hashCode(), childNotification)
        if (isReward) {
            // Gives the tray the same id, text and tap intent, plus the current time in
            // milliseconds.
            rewardTray.recordAndPublishSummary(
                manager,
                CHANNEL_ID,
                ChildRewardTrayItem(key.hashCode(), content.title, content.body, System.currentTimeMillis()),
                pendingIntent,
            )
        }
    }

    private fun ensureChannel() {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Дела ребёнка", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Новые, принятые и возвращённые дела"
            },
        )
    }

    private companion object {
        const val CHANNEL_ID = "child_task_updates"
    }
}
