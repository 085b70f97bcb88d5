/*
 * Turns a parsed adult remote notification into a system notification. show first registers both
 * channels, then picks the critical channel only when severity equals "critical". It builds an
 * intent to ParentNotificationOpenActivity that carries the destination URL, and posts the
 * notification under an ID derived from the delivery ID. The deliveryId drives the intent's data
 * URI, the PendingIntent request code and the notification ID. Repeated deliveries with the same
 * ID therefore replace one another instead of stacking.
 */
package ru.fentaro.kids.agent.integration

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import ru.fentaro.kids.agent.R

class AdultNotificationPublisher(context: Context) {
    private val appContext = context.applicationContext
    private val manager = requireNotNull(appContext.getSystemService(NotificationManager::class.java))

    fun show(notification: AdultRemoteNotification) {
        // Channels must exist before posting on Android 8 and later; creating an existing channel
        // again does no harm, so this runs on every call.
        ensureChannels()
        val channelId = if (notification.severity == "critical") {
            CRITICAL_CHANNEL_ID
        } else {
            CHANNEL_ID
        }
        val openIntent = Intent(
            appContext,
            ParentNotificationOpenActivity::class.java
        ).apply {
            action = ACTION_OPEN_PARENT_NOTIFICATION
            // A distinct data URI per delivery keeps PendingIntents for different deliveries from
            // matching, since intent comparison ignores extras.
            data = Uri.Builder()
                .scheme("vremyadel")
                .authority("adult-notification")
                .appendPath(notification.deliveryId)
                .build()
            // Reuses a running instance of the activity at the top of the task instead of stacking
            // a new one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_PARENT_URL, notification.url)
        }
        val contentIntent = PendingIntent.getActivity(
            appContext,
            notification.deliveryId.hashCode(),
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = Notification.Builder(appContext, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setStyle(Notification.BigTextStyle().bigText(notification.body))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
        manager.notify(notification.deliveryId.hashCode(), builder.build())
    }

    private fun ensureChannels() {
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Семейные уведомления",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Напоминания и важные события семьи"
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CRITICAL_CHANNEL_ID,
                "Важные семейные уведомления",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "События семьи, которые требуют внимания"
            }
        )
    }

    companion object {
        private const val CHANNEL_ID = "adult_family_notifications"
        private const val CRITICAL_CHANNEL_ID = "adult_family_notifications_critical"
        const val EXTRA_PARENT_URL = "parent_notification_url"
        const val ACTION_OPEN_PARENT_NOTIFICATION =
            "ru.fentaro.kids.agent.action.OPEN_PARENT_NOTIFICATION"
    }
}
