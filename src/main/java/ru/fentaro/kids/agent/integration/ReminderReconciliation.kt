/*
 * Pairs a list of scheduled event reminders with a set of handled string keys.
 */
package ru.fentaro.kids.agent.integration

data class ReminderReconciliation(
    val reminders: List<ScheduledEventReminder>,
    val handledKeys: Set<String>
)
