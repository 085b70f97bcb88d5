/*
 * Risks the diagnostics policy can report, one per input condition.
 */
package ru.fentaro.kids.domain

enum class BackgroundRisk {
    BATTERY_OPTIMIZED,
    POWER_SAVE_MODE,
    BACKGROUND_RESTRICTED,
    STANDBY_RARE,
    STANDBY_RESTRICTED,
}
