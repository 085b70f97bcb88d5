/*
 * Spendable star count and maximum minutes for a time purchase.
 */
package ru.fentaro.kids.agent.integration

internal data class ChildTimePurchaseLimits(val spendableStars: Int, val maximumMinutes: Int)
