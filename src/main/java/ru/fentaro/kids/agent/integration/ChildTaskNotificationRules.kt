/*
 * Pure helpers for task notifications: one compares two task lists and reports the changes, the
 * other picks the title and body for each kind.
 */
package ru.fentaro.kids.agent.integration

internal fun childTaskNotificationContent(notification: ChildTaskNotification): ChildTaskNotificationContent =
    with(notification) {
        when (kind) {
            ChildTaskNotificationKind.ASSIGNED -> ChildTaskNotificationContent(
                title = "Новое дело",
                body = buildString {
                    append(task.title)
                    // With 5 stars the body is the task title followed by the reward part; with 0
                    // or fewer stars it is only the title.
                    if (task.rewardStars > 0) append(" · Награда: ${task.rewardStars} ${starWord(task.rewardStars)}")
                },
            )
            // With stars the title is the count, e.g. "+3 " followed by starWord() for 3;
            // otherwise it is a plain accepted message with the task title as body.
            ChildTaskNotificationKind.APPROVED -> if (task.rewardStars > 0) ChildTaskNotificationContent(
                title = "+${task.rewardStars} ${starWord(task.rewardStars)}",
                body = "За выполненное дело: ${task.title}",
            ) else ChildTaskNotificationContent(
                title = "Дело принято!",
                body = task.title,
            )
            ChildTaskNotificationKind.RETURNED -> ChildTaskNotificationContent(
                title = "Дело вернули",
                body = task.rejectionComment?.let { "${task.title}: $it" } ?: "${task.title} нужно поправить",
            )
        }
    }

internal fun detectChildTaskNotifications(
    previous: List<DeviceTaskOccurrence>,
    current: List<DeviceTaskOccurrence>,
): List<ChildTaskNotification> {
    // If ids repeat, associateBy keeps the last task with that id.
    val previousById = previous.associateBy(DeviceTaskOccurrence::id)
    val currentById = current.associateBy(DeviceTaskOccurrence::id)
    val notifications = mutableListOf<ChildTaskNotification>()

    // Current tasks are checked first. An id absent before gives ASSIGNED, and PENDING_APPROVAL
    // turning into REJECTED gives RETURNED. Other status changes give nothing.
    current.forEach { task ->
        val previousTask = previousById[task.id]
        if (previousTask == null) {
            notifications += ChildTaskNotification(ChildTaskNotificationKind.ASSIGNED, task)
        } else if (previousTask.status == "PENDING_APPROVAL" && task.status == "REJECTED") {
            notifications += ChildTaskNotification(ChildTaskNotificationKind.RETURNED, task)
        }
    }

    // A task awaiting approval that is no longer listed counts as approved.
    previous.forEach { previousTask ->
        if (previousTask.status == "PENDING_APPROVAL" && currentById[previousTask.id] == null) {
            // Reports the previous copy, since the task has no current entry. Example: previous A
            // (PENDING_APPROVAL) and B, current B and C gives ASSIGNED C, then APPROVED A.
            notifications += ChildTaskNotification(ChildTaskNotificationKind.APPROVED, previousTask)
        }
    }
    return notifications
}
