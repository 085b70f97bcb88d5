/*
 * Validated push payload produced by adultRemoteNotification and shown by
 * AdultNotificationPublisher.
 */
package ru.fentaro.kids.agent.integration

data class AdultRemoteNotification(
    val deliveryId: String,
    val subscriptionId: String,
    val title: String,
    val body: String,
    val url: String,
    val severity: String
)
