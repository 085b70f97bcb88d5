/*
 * The title and body of one star-gain notification, also shown as a celebration's reason.
 */
package ru.fentaro.kids.agent.integration

data class ChildStarNotificationContent(
    val title: String,
    val body: String,
)
