/*
 * Records one timestamped foreground or background transition, which is the input to
 * UsageIntervalCalculator.
 */
package ru.fentaro.kids.domain

data class UsageTransition(
    val timestampMillis: Long,
    val type: UsageTransitionType,
)
