/*
 * Keeps a few recent reward notifications on screen along with one grouped summary of them. Each
 * call loads the saved visible list from private preferences as JSON and lets
 * updateChildRewardTray decide what stays. It then cancels the individual notifications that
 * dropped out, saves the new list and reposts the summary. All of this runs under one lock shared
 * by every instance, so concurrent rewards cannot read the same stale list and overwrite each
 * other.
 */
package ru.fentaro.kids.agent.integration

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import ru.fentaro.kids.agent.R

internal class ChildRewardNotificationTray(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun recordAndPublishSummary(
        manager: NotificationManager,
        channelId: String,
        item: ChildRewardTrayItem,
        contentIntent: PendingIntent,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ) {
        synchronized(lock) {
            val update = updateChildRewardTray(
                current = decode(preferences.getString(ITEMS_KEY, null)),
                newItem = item,
                nowEpochMillis = nowEpochMillis,
            )
            update.notificationIdsToCancel.forEach { notificationId ->
                manager.cancel(notificationId)
            }
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // new list, so the next call under the lock reads it.
            preferences.edit()
                .putString(ITEMS_KEY, encode(update.visibleItems))
                .apply()
            manager.notify(
                SUMMARY_NOTIFICATION_ID,
                summaryNotification(channelId, update.visibleItems, contentIntent),
            )
        }
    }

    /**
     * Removes only the stored list, synchronously, and returns whether the write succeeded;
     * notifications already posted stay until they are cancelled or time out.
     */
    fun clear(): Boolean {
        return synchronized(lock) {
            preferences.edit()
                .remove(ITEMS_KEY)
                .commit()
        }
    }

    private fun summaryNotification(
        channelId: String,
        items: List<ChildRewardTrayItem>,
        contentIntent: PendingIntent,
    ): Notification {
        val inboxStyle = Notification.InboxStyle()
        // Items arrive sorted oldest first, so reversing them puts the newest reward on the top
        // line.
        items.reversed().forEach { item ->
            inboxStyle.addLine("${item.title} · ${item.body}")
        }

        val count = items.size
        // The summary alerts at most once and, with GROUP_ALERT_CHILDREN, leaves sound to the
        // individual notifications in the group; it expires after the same three-hour TTL.
        return Notification.Builder(appContext, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (count == 1) "Новая награда" else "Новые награды")
            .setContentText("$count ${rewardWord(count)}")
            .setStyle(inboxStyle)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setGroup(CHILD_REWARD_NOTIFICATION_GROUP)
            .setGroupSummary(true)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
            .setTimeoutAfter(CHILD_REWARD_NOTIFICATION_TTL_MILLIS)
            .setCategory(Notification.CATEGORY_STATUS)
            .build()
    }

    private fun encode(items: List<ChildRewardTrayItem>): String {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("notificationId", item.notificationId)
                    .put("title", item.title)
                    .put("body", item.body)
                    .put("postedAtEpochMillis", item.postedAtEpochMillis),
            )
        }
        return array.toString()
    }

    private fun decode(value: String?): List<ChildRewardTrayItem> {
        // Missing, blank, malformed or incomplete JSON all yield an empty list, so the tray then
        // starts afresh and cancels none of the old entries.
        if (value.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(value)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                ChildRewardTrayItem(
                    notificationId = item.getInt("notificationId"),
                    title = item.getString("title"),
                    body = item.getString("body"),
                    postedAtEpochMillis = item.getLong("postedAtEpochMillis"),
                )
            }
        }.getOrDefault(emptyList())
    }

    // Russian plural form of "reward" for the given count.
    private fun rewardWord(count: Int): String {
        val modulo10 = count % 10
        val modulo100 = count % 100
        // Example: 21 gives remainders 1 and 21, so награда; 12 gives 2 and 12, so наград; 24
        // gives 4 and 24, so награды.
        return when {
            modulo10 == 1 && modulo100 != 11 -> "награда"
            modulo10 in 2..4 && modulo100 !in 12..14 -> "награды"
            else -> "наград"
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "child_reward_notification_tray"
        const val ITEMS_KEY = "visible_items"
        const val SUMMARY_NOTIFICATION_ID = 0x52455741
        val lock = Any()
    }
}
