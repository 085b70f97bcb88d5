/*
 * Spendable star count and maximum minutes for a time purchase, and the rules behind them: what a
 * duration costs at a tariff, how many minutes the stars, today's spend allowance and today's
 * remaining digital time allow, the selectable maximum, and the minute presets offered.
 */
package ru.fentaro.kids.agent.integration

import ru.fentaro.kids.domain.Tariff

internal data class ChildTimePurchaseLimits(val spendableStars: Int, val maximumMinutes: Int)

/** The stars the server reserves for the duration: Tariff.reserveCost, so 15 min at 5 per 600 s is 8. */
internal fun calculateChildSessionCost(tariffPoints: Int, tariffUnitSeconds: Int, durationSeconds: Int): Int =
    Tariff(tariffPoints, tariffUnitSeconds.toLong()).reserveCost(durationSeconds.toLong())

/**
 * Spendable stars are the balance capped by today's spend allowance (null means no limit). The
 * minutes are the whole minutes those stars pay for, capped by today's remaining digital seconds
 * (null means no limit); nothing is negative.
 */
internal fun calculateChildTimePurchaseLimits(
    tariffPoints: Int,
    tariffUnitSeconds: Int,
    availableBalance: Int,
    remainingSpendAllowance: Int?,
    remainingDigitalSeconds: Int?,
): ChildTimePurchaseLimits {
    val spendableStars = minOf(availableBalance, remainingSpendAllowance ?: availableBalance).coerceAtLeast(0)
    // The cost rounds up, so the affordable seconds round down: 8 stars at 5 per 600 s pay for 960 s.
    val affordableSeconds = spendableStars.toLong() * tariffUnitSeconds / tariffPoints
    val seconds = minOf(affordableSeconds, (remainingDigitalSeconds ?: Int.MAX_VALUE).toLong()).coerceAtLeast(0)
    return ChildTimePurchaseLimits(spendableStars, (seconds / SECONDS_PER_MINUTE).toInt())
}

/** Whole five-minute steps, as the presets go: 47 gives 45, and under 5 nothing can be chosen. */
internal fun selectableChildPurchaseMaximum(maximumMinutes: Int): Int =
    (maximumMinutes / PRESET_STEP_MINUTES * PRESET_STEP_MINUTES).coerceAtLeast(0)

/** The quick presets up to the maximum, then the maximum itself when it is not one of them. */
internal fun childPurchasePresetMinutes(maximumMinutes: Int): List<Int> =
    QUICK_PRESET_MINUTES.filter { it <= maximumMinutes } +
        listOfNotNull(maximumMinutes.takeIf { it > 0 && it !in QUICK_PRESET_MINUTES })

private const val SECONDS_PER_MINUTE = 60L
private const val PRESET_STEP_MINUTES = 5
internal val QUICK_PRESET_MINUTES = listOf(5, 10, 15, 30)
