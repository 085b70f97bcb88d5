/*
 * One weekly block of time without apps, as local "HH:mm" start and end; an end at or before the
 * start runs past midnight.
 */
package ru.fentaro.kids.domain

data class DigitalTimeBlockInterval(
    val start: String,
    val end: String,
)
