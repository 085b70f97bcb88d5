package ru.fentaro.kids.agent.persistence

/**
 * Реакция на напоминание расписания, поставленная в очередь.
 */
data class QueuedScheduleReminderReaction(
    val reminderKey: String,
    val action: String,
    val snoozedUntil: String?,
    val operationId: String,
)
