/*
 * A span of time whose foreground use does not count against the quota; durationOutsideIntervals
 * clips it and drops it when empty or reversed.
 */
package ru.fentaro.kids.agent.platform.usage

data class UsageExclusionInterval(
    val startMillis: Long,
    val endMillis: Long,
)
