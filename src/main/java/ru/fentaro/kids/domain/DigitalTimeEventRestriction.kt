/*
 * A dated restriction window; evaluateEvents treats it as active from startsAt until endsAt.
 */
package ru.fentaro.kids.domain

import java.time.Instant

data class DigitalTimeEventRestriction(
    val id: String,
    val title: String,
    val mode: String,
    val startsAt: Instant,
    val endsAt: Instant,
)
