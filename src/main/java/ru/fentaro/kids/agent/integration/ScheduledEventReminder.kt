/*
 * Describes one reminder for a scheduled event: its timing, its text and how it is delivered.
 */
package ru.fentaro.kids.agent.integration

/**
 * Some defaults come from earlier fields: leadMinutes 15 gives offsetMinutes -15, and anchorAt
 * copies startsAt.
 */
data class ScheduledEventReminder(
    val key: String,
    val title: String,
    val description: String?,
    val startsAt: String,
    val leadMinutes: Int,
    val triggerAtMillis: Long,
    val anchor: String = "START",
    val offsetMinutes: Int = -leadMinutes,
    val message: String? = null,
    val anchorAt: String = startsAt,
    val deliveryMode: String = "NORMAL",
    val repeatIntervalMinutes: Int = 5,
    val repeatCount: Int = 0,
    val requiresAcknowledgement: Boolean = false,
    val deliveryAttempt: Int = 0,
)
