/*
 * Whether digital time is blocked, with an optional end instant, mode and title.
 */
package ru.fentaro.kids.domain

import java.time.Instant

data class DigitalTimeAvailabilityDecision(
    val blocked: Boolean,
    val blockedUntil: Instant? = null,
    val mode: String? = null,
    val title: String? = null,
)
