/*
 * Posts one notification per star gain and records it in the reward tray. The tray is also handed
 * the manager and channel for its summary. Tapping the notification brings MainActivity to the
 * top. The channel is ensured before every post. The notification id and the pending-intent
 * request code both come from the entry id's hashCode, so showing the same entry again replaces
 * its earlier notification and intent.
 */
package ru.fentaro.kids.agent.integration

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import ru.fentaro.kids.agent.MainActivity
import ru.fentaro.kids.agent.R

internal class ChildStarNotificationPublisher(context: Context) {
    private val appContext = context.applicationContext
    private val manager = requireNotNull(appContext.getSystemService(NotificationManager::class.java))
    private val rewardTray = ChildRewardNotificationTray(appContext)

    fun show(entry: DeviceWalletEntry) {
        ensureChannel()
        val content = childStarNotificationContent(entry)
        val openIntent = Intent(appContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
        // FLAG_UPDATE_CURRENT refreshes an existing intent that has the same request code.
        val pendingIntent = PendingIntent.getActivity(
            appContext, entry.id.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notificationId = entry.id.hashCode()
        val notification = Notification.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setStyle(Notification.BigTextStyle().bigText(content.body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setGroup(CHILD_REWARD_NOTIFICATION_GROUP)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
            .setTimeoutAfter(CHILD_REWARD_NOTIFICATION_TTL_MILLIS)
            .setCategory(Notification.CATEGORY_STATUS)
            .build()
        manager.notify(notificationId, notification)
        val trayItem = ChildRewardTrayItem(
            notificationId = notificationId,
            title = content.title,
            body = content.body,
            postedAtEpochMillis = System.currentTimeMillis()
        )
        // The tray gets the posted id, the text, the creation time and this entry's tap intent.
        rewardTray.recordAndPublishSummary(manager, CHANNEL_ID, trayItem, pendingIntent)
    }

    /**
     * Creating a channel whose id already exists does not reset the user's settings for it, so
     * repeating this on every show is harmless.
     */
    private fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Награды и звёзды",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Подарки, бонусы и другие начисления звёзд"
        }
        manager.createNotificationChannel(channel)
    }

    private companion object {
        private const val CHANNEL_ID = "child_star_updates"
    }
}
