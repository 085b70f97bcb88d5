/*
 * Pairs a push subscription ID with the receipt token that belongs to it.
 */
package ru.fentaro.kids.agent.integration

data class AdultPushReceiptCredentials(
    val subscriptionId: String,
    val receiptToken: String
)
