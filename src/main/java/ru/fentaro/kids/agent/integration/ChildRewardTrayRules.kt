/*
 * Holds the limits for reward and task notifications and computes the next visible reward list.
 */
package ru.fentaro.kids.agent.integration

const val CHILD_REWARD_NOTIFICATION_LIMIT = 3

const val CHILD_REWARD_NOTIFICATION_TTL_MILLIS = 3L * 60L * 60L * 1000L

const val CHILD_REWARD_NOTIFICATION_GROUP = "child_rewards"

const val CHILD_TASK_NOTIFICATION_TTL_MILLIS = 24L * 60L * 60L * 1000L

// Keeps the newest non-expired rewards up to the limit and reports the ids that fell out.
internal fun updateChildRewardTray(
    current: List<ChildRewardTrayItem>,
    newItem: ChildRewardTrayItem,
    nowEpochMillis: Long,
): ChildRewardTrayUpdate {
    // Example with the 3-hour TTL: stored items at now-4h, now-2h, now-1h and now-30m plus a new
    // one at now. The 4h item is expired, the last three by time are kept, and the ids from 4h and
    // 2h are cancelled. An item exactly 3h old is dropped because the comparison is strict.
    val earliestAllowedTime = nowEpochMillis - CHILD_REWARD_NOTIFICATION_TTL_MILLIS
    // Dropping any stored entry with the new item's id means a reposted id appears once and, while
    // it stays visible, is not cancelled.
    val retained = current
        .filter { item -> item.postedAtEpochMillis > earliestAllowedTime }
        .filterNot { item -> item.notificationId == newItem.notificationId }
    val nextVisibleItems = (retained + newItem)
        .sortedBy { item -> item.postedAtEpochMillis }
        .takeLast(CHILD_REWARD_NOTIFICATION_LIMIT)
    val nextIds = nextVisibleItems.mapTo(mutableSetOf(), ChildRewardTrayItem::notificationId)
    val notificationIdsToCancel = current
        .mapTo(mutableSetOf(), ChildRewardTrayItem::notificationId)
        .minus(nextIds)

    return ChildRewardTrayUpdate(
        visibleItems = nextVisibleItems,
        notificationIdsToCancel = notificationIdsToCancel,
    )
}
