/*
 * Bundles one device wallet's state into an immutable value: balance and daily spend counters,
 * entertainment seconds, digital-time blocking with its schedule, and entries; data-class equality
 * and copy() apply.
 */
package ru.fentaro.kids.agent.integration

import ru.fentaro.kids.domain.DigitalTimeBlockInterval
import ru.fentaro.kids.domain.DigitalTimeEventRestriction

/**
 * Only the first seven fields are required; the rest default to zero usage, no blocking, empty
 * collections and Europe/Moscow.
 */
data class DeviceWalletSnapshot(
    val id: String,
    val balance: Int,
    val reserved: Int,
    val available: Int,
    val dailySpendLimit: Int?,
    val spentToday: Int,
    val remainingSpendToday: Int?,
    val dailyEntertainmentLimitSeconds: Int? = null,
    val usedEntertainmentSecondsToday: Int = 0,
    val reservedEntertainmentSecondsToday: Int = 0,
    val remainingEntertainmentSecondsToday: Int? = null,
    val timezone: String = "Europe/Moscow",
    val digitalTimeBlockSchedule: Map<String, List<DigitalTimeBlockInterval>> = emptyMap(),
    val digitalTimeBlocked: Boolean = false,
    val digitalTimeBlockedUntil: String? = null,
    val digitalTimeMode: String? = null,
    val digitalTimeReason: String? = null,
    val digitalTimeEventRestrictions: List<DigitalTimeEventRestriction> = emptyList(),
    val entries: List<DeviceWalletEntry> = emptyList()
)
