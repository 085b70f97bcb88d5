/*
 * A schedule item paired with minutes remaining until it.
 */
package ru.fentaro.kids.agent.integration

internal data class ChildUpcomingEvent(
    val item: DeviceScheduleItem,
    val minutesUntil: Int,
)
