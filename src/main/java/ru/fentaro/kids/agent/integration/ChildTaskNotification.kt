/*
 * Pairs a task occurrence with the kind of notification to show for it.
 */
package ru.fentaro.kids.agent.integration

internal data class ChildTaskNotification(
    val kind: ChildTaskNotificationKind,
    val task: DeviceTaskOccurrence
)
