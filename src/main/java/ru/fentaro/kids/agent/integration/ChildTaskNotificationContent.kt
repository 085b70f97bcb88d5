/*
 * The title and body of one task notification (new, approved or returned task).
 */
package ru.fentaro.kids.agent.integration

internal data class ChildTaskNotificationContent(
    val title: String,
    val body: String,
)
