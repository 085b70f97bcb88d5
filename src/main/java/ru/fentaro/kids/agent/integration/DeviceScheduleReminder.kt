/*
 * Immutable value for one reminder on a schedule item, with defaults for anchor, delivery,
 * repetition and escalation.
 */
package ru.fentaro.kids.agent.integration

data class DeviceScheduleReminder(
    val kind: String,
    val recipientId: String,
    val leadMinutes: Int,
    val anchor: String = "START",
    val offsetMinutes: Int = -leadMinutes,
    val message: String? = null,
    val deliveryMode: String = "NORMAL",
    val repeatIntervalMinutes: Int = 5,
    val repeatCount: Int = 0,
    val requiresAcknowledgement: Boolean = false,
    val escalationMemberId: String? = null,
    val escalationDelayMinutes: Int = 10,
)
