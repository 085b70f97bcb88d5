/*
 * Posts a high-importance notification telling the child how an adult answered an assistance
 * request, using the text from childRequestNotificationContent. show returns early and posts
 * nothing when that text is null. Otherwise it registers the channel, builds a tap intent back to
 * MainActivity and posts the notification under an id taken from the request id's hash.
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

internal class ChildRequestNotificationPublisher(context: Context) {
    private val appContext = context.applicationContext
    private val manager = requireNotNull(appContext.getSystemService(NotificationManager::class.java))

    fun show(request: DeviceChildAssistanceRequest) {
        // A null here means the status or response kind has no message, so neither the channel nor
        // the notification is created.
        val content = childRequestNotificationContent(request) ?: return
        ensureChannel()

        val launchIntent = Intent(appContext, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // The request id's hash is both the request code and the notification id, so a repeat for
        // the same request replaces its earlier notification and PendingIntent instead of adding
        // another.
        val contentIntent = PendingIntent.getActivity(
            appContext,
            request.id.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setStyle(Notification.BigTextStyle().bigText(content.body))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setTimeoutAfter(CHILD_REQUEST_RESPONSE_TTL_MILLIS)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .build()
        manager.notify(request.id.hashCode(), notification)
    }

    private fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Ответы взрослых",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "Ответы взрослых на просьбы ребёнка" }
        manager.createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "child_request_responses"
        /**
         * Six hours, or 21,600,000 ms, after which the system withdraws an answer the child has
         * not opened.
         */
        const val CHILD_REQUEST_RESPONSE_TTL_MILLIS = 6L * 60L * 60L * 1000L
    }
}
