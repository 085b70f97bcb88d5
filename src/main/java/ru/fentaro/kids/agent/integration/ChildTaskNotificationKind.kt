/*
 * Kinds of task change that produce a child notification.
 */
package ru.fentaro.kids.agent.integration

internal enum class ChildTaskNotificationKind {
    ASSIGNED,
    APPROVED,
    RETURNED,
}
