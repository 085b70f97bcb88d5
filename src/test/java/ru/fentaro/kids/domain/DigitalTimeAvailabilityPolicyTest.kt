/*
 * DigitalTimeAvailabilityPolicy: the weekly schedule in the family's zone, dated event
 * restrictions, and how the two combine.
 */
package ru.fentaro.kids.domain

import java.time.DateTimeException
import java.time.Instant
import java.time.format.DateTimeParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Every test shares one policy instance and builds its instants with the helpers below. The
 * instants are in UTC, so a schedule key is the ISO day number, as a string, of the day the block
 * starts on.
 */
class DigitalTimeAvailabilityPolicyTest {
    private val policy = DigitalTimeAvailabilityPolicy()

    // 2024-01-03 is a Wednesday, ISO day "3".
    private fun at(time: String, day: Int = 3) = Instant.parse("2024-01-0${day}T$time:00Z")
    /**
     * block passes the two "HH:mm" strings through unparsed, so a malformed time shows up only
     * when evaluate reads the block (see badZoneOrTimeThrows).
     */
    private fun block(start: String, end: String) = DigitalTimeBlockInterval(start, end)
    /**
     * weekly defaults the zone to "UTC", so the schedule's wall-clock times line up with the Z
     * instants from at unless a test names another zone.
     */
    private fun weekly(schedule: Map<String, List<DigitalTimeBlockInterval>>, now: Instant, zone: String = "UTC") =
        policy.evaluate(schedule, zone, now)
    /**
     * event passes title as both of the first two constructor arguments and puts from and to on
     * the same default day as at; since title defaults to the mode, a decision's title shows which
     * event won.
     */
    private fun event(mode: String, from: String, to: String, title: String = mode) =
        DigitalTimeEventRestriction(title, title, mode, at(from), at(to))

    @Test
    fun weeklyBlockCoveringNowBlocksUntilItsEndAsQuietSchedule() {
        // A block covering now gives blocked=true, blockedUntil at the block's end, mode "QUIET"
        // and the family-schedule title. The second assertion shows that the same block keyed
        // under day "2" does not apply on day 3.
        assertEquals(
            DigitalTimeAvailabilityDecision(true, at("11:00"), "QUIET", "Семейное расписание"),
            weekly(mapOf("3" to listOf(block("10:00", "11:00"))), at("10:30")),
        )
        assertFalse(weekly(mapOf("2" to listOf(block("10:00", "11:00"))), at("10:30")).blocked)
    }

    @Test
    fun weeklyBlockStartIsInclusiveAndEndExclusive() {
        val schedule = mapOf("3" to listOf(block("10:00", "11:00")))
        // The interval is half-open: at 10:00 the block applies and lasts until 11:00, and at
        // exactly 11:00 it no longer applies.
        assertEquals(at("11:00"), weekly(schedule, at("10:00")).blockedUntil)
        assertFalse(weekly(schedule, at("11:00")).blocked)
    }

    @Test
    fun yesterdaysOvernightBlockStillApplies() {
        // A day-2 block from 22:00 to 07:00 runs past midnight, so at 06:00 on day 3 it still
        // applies and ends at 07:00 that morning.
        assertEquals(at("07:00"), weekly(mapOf("2" to listOf(block("22:00", "07:00"))), at("06:00")).blockedUntil)
        // Equal start and end is a 24-hour block.
        val allDay = mapOf("3" to listOf(block("10:00", "10:00")))
        // The day-3 block starting at 10:00 runs until 10:00 on day 4, so at 09:00 on day 4 it
        // still applies.
        assertEquals(at("10:00", day = 4), weekly(allDay, at("09:00", day = 4)).blockedUntil)
    }

    @Test
    fun overlappingWeeklyBlocksUnblockAtTheLatestEnd() {
        // Both blocks cover 10:30, and the expected 12:00 is the larger of their two ends (12:00
        // against 11:00).
        val schedule = mapOf("3" to listOf(block("10:00", "12:00"), block("09:00", "11:00")))
        assertEquals(at("12:00"), weekly(schedule, at("10:30")).blockedUntil)
    }

    @Test
    fun weeklyScheduleIsReadInTheGivenZone() {
        // 10:00–11:00 in Moscow (UTC+3) is 07:00–08:00 UTC.
        val schedule = mapOf("3" to listOf(block("10:00", "11:00")))
        // 07:30 UTC is 10:30 in Moscow, inside the block, and the expected 08:00 UTC is the
        // block's local 11:00 end converted back.
        assertEquals(at("08:00"), weekly(schedule, at("07:30"), "Europe/Moscow").blockedUntil)
    }

    @Test
    fun badZoneOrTimeThrows() {
        // An unknown region id throws even with an empty schedule, so the zone is resolved whether
        // or not any block exists.
        assertThrows(DateTimeException::class.java) { weekly(emptyMap(), at("10:00"), "Nowhere/City") }
        assertThrows(DateTimeParseException::class.java) {
            // "25:00" is not a valid hour, so reading the block throws DateTimeParseException
            // instead of skipping it.
            weekly(mapOf("3" to listOf(block("25:00", "26:00"))), at("10:00"))
        }
    }

    @Test
    fun onlyKnownModesActiveNowCount() {
        // At 10:00, OTHER is in range but is not a counted mode, FOCUS has just ended (its end is
        // exclusive) and PAUSE has not begun, so nothing blocks. At 10:30 only PAUSE counts, and
        // it blocks until its 11:00 end.
        val events = listOf(
            event("OTHER", "10:00", "12:00"),
            event("FOCUS", "09:00", "10:00"),
            event("PAUSE", "10:30", "11:00"),
        )
        assertFalse(policy.evaluateEvents(events, at("10:00")).blocked)
        assertEquals(
            DigitalTimeAvailabilityDecision(true, at("11:00"), "PAUSE", "PAUSE"),
            policy.evaluateEvents(events, at("10:30")),
        )
    }

    @Test
    fun highestEventModeWinsAndTiesGoToTheLaterEnd() {
        // All three events cover 10:30 and FOCUS outranks QUIET. Between the two FOCUS events, the
        // one ending at 11:30 supplies the title, so "late" wins over "early".
        val events = listOf(
            event("FOCUS", "10:00", "11:00", "early"),
            event("FOCUS", "10:00", "11:30", "late"),
            event("QUIET", "10:00", "11:15"),
        )
        val decision = policy.evaluateEvents(events, at("10:30"))
        assertEquals("FOCUS", decision.mode)
        assertEquals("late", decision.title)
    }

    @Test
    fun eventsBlockUntilTheLatestEndOfAnyActiveRestriction() {
        // The winning mode's own end is not used: PAUSE 10–11 with QUIET 10–12 is PAUSE until 12.
        val events = listOf(event("PAUSE", "10:00", "11:00"), event("QUIET", "10:00", "12:00"))
        // PAUSE outranks QUIET for the mode, but blockedUntil comes from QUIET's 12:00.
        val decision = policy.evaluateEvents(events, at("10:30"))
        assertEquals("PAUSE", decision.mode)
        assertEquals(at("12:00"), decision.blockedUntil)
    }

    @Test
    fun combineTakesTheHigherModeAndTheLatestEnd() {
        // Quiet until 21:00 combined with focus until 20:00 gives focus's mode and title with the
        // later 21:00 end. Combining with an unblocked decision returns the blocked one unchanged,
        // and two open decisions stay open.
        val quiet = DigitalTimeAvailabilityDecision(true, at("21:00"), "QUIET", "Семейное расписание")
        val focus = DigitalTimeAvailabilityDecision(true, at("20:00"), "FOCUS", "Уроки")
        // Only the blocked flag is given here; the remaining fields take the decision's defaults.
        val open = DigitalTimeAvailabilityDecision(false)
        assertEquals(focus.copy(blockedUntil = at("21:00")), policy.combine(quiet, focus))
        assertEquals(quiet, policy.combine(quiet, open))
        assertEquals(open, policy.combine(open, open))
    }
}
