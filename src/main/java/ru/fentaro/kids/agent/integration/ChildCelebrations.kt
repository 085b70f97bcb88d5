/*
 * Turns parent overrides, task notifications and wallet entries into celebration events, and works
 * out the star balance to show while they play. The shown total leaves out StarsAdded amounts
 * whose celebration has not started, so the counter rises as each one begins.
 */
package ru.fentaro.kids.agent.integration

fun childCelebrationForUnlimited(
    override: ParentTimeOverride?,
    lastCelebratedOverrideId: String?,
): ChildCelebration.UnlimitedGranted? {
    // A null override or one from the child's own request gives no celebration.
    val value = override?.takeIf { it.source != "CHILD_REQUEST" } ?: return null
    // The override whose id was last celebrated is not repeated.
    if (value.id == lastCelebratedOverrideId) return null
    return ChildCelebration.UnlimitedGranted(value.id, value.parentName, value.endsAtEpochSeconds)
}

internal fun childCelebrationsForTasks(notifications: List<ChildTaskNotification>): List<ChildCelebration> =
    notifications.mapNotNull { notification ->
        when (notification.kind) {
            ChildTaskNotificationKind.ASSIGNED -> ChildCelebration.TaskAssigned(
                taskId = notification.task.id,
                title = notification.task.title,
                rewardStars = notification.task.rewardStars,
            )
            // An approval celebrates stars only for a positive reward; zero-star approvals and
            // returned tasks produce nothing.
            ChildTaskNotificationKind.APPROVED -> notification.task.rewardStars
                .takeIf { it > 0 }
                ?.let { stars ->
                    ChildCelebration.StarsAdded(
                        sourceId = "approved:${notification.task.id}",
                        amount = stars,
                        reason = "За дело «${notification.task.title}»",
                    )
                }
            ChildTaskNotificationKind.RETURNED -> null
        }
    }

fun childCelebrationsForStars(entries: List<DeviceWalletEntry>): List<ChildCelebration.StarsAdded> =
    entries.map { entry ->
        ChildCelebration.StarsAdded(
            sourceId = entry.id,
            amount = entry.balanceDelta,
            reason = childStarNotificationContent(entry).body,
        )
    }

fun displayedStarBalanceForCelebrations(
    actualBalance: Int,
    celebrations: List<ChildCelebration>,
    startedCelebrationKeys: Set<String>,
): Int {
    val notStarted = celebrations
        .filterIsInstance<ChildCelebration.StarsAdded>()
        .filter { it.key !in startedCelebrationKeys }
        .sumOf { it.amount }
    // Example: an actual balance of 10 with unstarted amounts 3 and 4 shows 3; the result is
    // floored at 0.
    return (actualBalance - notStarted).coerceAtLeast(0)
}
