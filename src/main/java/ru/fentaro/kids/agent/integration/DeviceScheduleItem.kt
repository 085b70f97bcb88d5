/*
 * Immutable value for one scheduled occurrence on the device; its reminders list defaults to empty
 * when not supplied.
 */
package ru.fentaro.kids.agent.integration

data class DeviceScheduleItem(
    val id: String,
    val title: String,
    val description: String?,
    val category: String,
    val mode: String,
    val occurrenceDate: String,
    val allDay: Boolean,
    val startsAt: String?,
    val endsAt: String?,
    val reminders: List<DeviceScheduleReminder> = emptyList(),
)
