/*
 * The title and body of the notification telling the child how an adult answered a request.
 */
package ru.fentaro.kids.agent.integration

internal data class ChildRequestNotificationContent(
    val title: String,
    val body: String,
)
