/*
 * The reminder rules the scheduler rests on: which calendar reminders become alarms for a child,
 * how a new calendar is reconciled with the queued and handled reminders, and snooze and repeat
 * times.
 */
package ru.fentaro.kids.agent.integration

import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScheduleReminderRulesTest {
    private val start = "2026-03-02T10:00:00+03:00"
    private val startMillis = OffsetDateTime.parse(start).toInstant().toEpochMilli()
    private val minute = 60_000L

    private fun item(vararg reminders: DeviceScheduleReminder, id: String = "swim") =
        DeviceScheduleItem(id, "Бассейн", null, "SPORT", "NORMAL", "2026-03-02", false, start, "2026-03-02T11:00:00+03:00", reminders.toList())

    @Test
    fun onlyTheChildsRemindersBecomeAlarmsWhileTheyCanStillBeSeen() {
        val items = listOf(
            item(
                DeviceScheduleReminder("CHILD", "child-1", leadMinutes = 15),
                DeviceScheduleReminder("CHILD", "child-2", leadMinutes = 15),
                DeviceScheduleReminder("ADULT", "child-1", leadMinutes = 30),
                DeviceScheduleReminder("CHILD", "child-1", leadMinutes = 0, anchor = "END", offsetMinutes = 5),
            ),
            item(DeviceScheduleReminder("CHILD", "child-1", leadMinutes = 5), id = "late").copy(startsAt = "2026-03-02T09:40:00+03:00"),
        )
        // 10:05: the 9:45 reminder is in its 15-minute catch-up window and fires a second later;
        // the one of the 9:40 start is past it.
        val now = startMillis + 5 * minute
        val reminders = eventRemindersForChild("child-1", items, now)
        assertEquals(listOf("swim:15:child-1", "swim:100005:child-1"), reminders.map { it.key })
        assertEquals(listOf(now + 1_000L, startMillis + 65 * minute), reminders.map { it.triggerAtMillis })
        assertEquals("2026-03-02T11:00:00+03:00", reminders[1].anchorAt)
    }

    @Test
    fun reconciliationKeepsUnchangedQueuedCopiesAndRetiresHandledKeys() {
        val generated = eventRemindersForChild(
            "c",
            listOf(
                item(DeviceScheduleReminder("CHILD", "c", 15), DeviceScheduleReminder("CHILD", "c", 30), DeviceScheduleReminder("CHILD", "c", 60)),
            ),
            startMillis - 2 * 60 * minute,
        )
        val (fifteen, thirty, sixty) = generated
        val now = startMillis - 45 * minute
        val snoozed = fifteen.copy(triggerAtMillis = startMillis - 5 * minute, deliveryAttempt = 1)
        val result = reconcileEventReminders(
            generated = generated,
            cached = listOf(snoozed, thirty.copy(message = "Старый текст"), sixty),
            handledKeys = setOf(sixty.key, "gone:15:c"),
            nowMillis = now,
        )
        // The snoozed copy stays; a changed text takes the new copy; a handled reminder stays
        // handled and a key no calendar gives any more is forgotten.
        assertEquals(listOf(snoozed, thirty), result.reminders)
        assertEquals(setOf(sixty.key), result.handledKeys)
        // A queued copy whose time has passed gives way to the new one.
        val late = reconcileEventReminders(generated, listOf(snoozed), emptySet(), snoozed.triggerAtMillis + 1)
        assertEquals(fifteen, late.reminders.first())
    }

    @Test
    fun snoozeStopsAtTheStartAndRepeatsStayWithinTheirLimits() {
        val normal = ScheduledEventReminder("k", "Бассейн", null, start, 15, startMillis - 15 * minute)
        assertEquals(startMillis - 5 * minute, eventReminderSnoozeAt(normal, startMillis - 15 * minute, 10))
        assertEquals(startMillis, eventReminderSnoozeAt(normal, startMillis - 2 * minute, 5))
        assertNull(eventReminderSnoozeAt(normal, startMillis, 5))
        val important = normal.copy(deliveryMode = "IMPORTANT", repeatCount = 2, repeatIntervalMinutes = 90)
        assertEquals(startMillis + 6 * minute, eventReminderSnoozeAt(important, startMillis + minute, 5))
        assertNull(eventReminderSnoozeAt(normal.copy(startsAt = "завтра"), 0L))

        assertNull(nextImportantReminder(normal, 0L))
        val second = nextImportantReminder(important, 0L)!!
        assertEquals(60 * minute to 1, second.triggerAtMillis to second.deliveryAttempt)
        assertEquals(5 * minute, nextImportantReminder(important.copy(repeatIntervalMinutes = 2), 0L)!!.triggerAtMillis)
        assertNull(nextImportantReminder(nextImportantReminder(second, 0L)!!, 0L))
    }
}
