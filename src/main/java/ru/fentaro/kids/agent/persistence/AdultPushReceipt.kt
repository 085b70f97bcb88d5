/*
 * Three string values persisted together as one push subscription receipt.
 */
package ru.fentaro.kids.agent.persistence

data class AdultPushReceipt(
    val serverUrl: String,
    val subscriptionId: String,
    val receiptToken: String,
)
