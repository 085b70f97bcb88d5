/*
 * Cached digital-time schedule: block intervals keyed by string, timezone, event restrictions and
 * the synchronization time in epoch milliseconds.
 */
package ru.fentaro.kids.agent.persistence

import ru.fentaro.kids.domain.DigitalTimeBlockInterval
import ru.fentaro.kids.domain.DigitalTimeEventRestriction

data class CachedDigitalTimeSchedule(
    val timezone: String,
    val schedule: Map<String, List<DigitalTimeBlockInterval>>,
    val synchronizedAtEpochMillis: Long,
    val eventRestrictions: List<DigitalTimeEventRestriction>,
)
