/*
 * Decides whether digital time is blocked right now, using a weekly schedule of local time blocks,
 * dated event restrictions, or both. evaluate turns yesterday's and today's schedule entries into
 * zoned intervals and keeps those that cover the current moment. evaluateEvents keeps the
 * restrictions that are active now. combine merges the two results. The event and combine paths
 * share one mode ranking: QUIET below FOCUS below PAUSE.
 */
package ru.fentaro.kids.domain

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

class DigitalTimeAvailabilityPolicy {
    fun evaluate(
        schedule: Map<String, List<DigitalTimeBlockInterval>>,
        timezone: String,
        now: Instant = Instant.now(),
    ): DigitalTimeAvailabilityDecision {
        val zone = ZoneId.of(timezone)
        val localNow = now.atZone(zone)
        // Yesterday is included so that an overnight block such as 22:00–07:00 that started the
        // previous evening still covers 06:00 today.
        val activeIntervals = (-1L..0L)
            .flatMap { offsetDays ->
                val date = localNow.toLocalDate().plusDays(offsetDays)
                // Keys are ISO day-of-week numbers as strings, "1" for Monday to "7" for Sunday; a
                // missing day gives no intervals.
                schedule[date.dayOfWeek.value.toString()].orEmpty().map { it.toAbsoluteInterval(date, zone) }
            }
            .filter { localNow >= it.first && localNow < it.second }

        // When active intervals overlap, the latest end is the unblock time; null means no
        // interval covers now.
        val until = activeIntervals.map { it.second }.maxOrNull()?.toInstant()
        return DigitalTimeAvailabilityDecision(
            blocked = until != null,
            blockedUntil = until,
            mode = if (until != null) "QUIET" else null,
            title = if (until != null) "Семейное расписание" else null,
        )
    }

    fun evaluateEvents(
        restrictions: List<DigitalTimeEventRestriction>,
        now: Instant = Instant.now(),
    ): DigitalTimeAvailabilityDecision {
        val active = restrictions.filter {
            // Start is inclusive and end is exclusive; any other mode is ignored.
            it.mode in setOf("QUIET", "FOCUS", "PAUSE") && !now.isBefore(it.startsAt) && now.isBefore(it.endsAt)
        }
        if (active.isEmpty()) return DigitalTimeAvailabilityDecision(false)
        // The highest-ranked mode wins, and a tie goes to the later end.
        val highest = active.maxWithOrNull(compareBy<DigitalTimeEventRestriction> { modePriority(it.mode) }.thenBy { it.endsAt }) ?: return DigitalTimeAvailabilityDecision(false)
        return DigitalTimeAvailabilityDecision(
            blocked = true,
            blockedUntil = active.maxOf { it.endsAt },
            mode = highest.mode,
            title = highest.title,
        )
    }

    fun combine(weekly: DigitalTimeAvailabilityDecision, events: DigitalTimeAvailabilityDecision): DigitalTimeAvailabilityDecision {
        val active = listOf(weekly, events).filter { it.blocked }
        if (active.isEmpty()) return DigitalTimeAvailabilityDecision(false)
        val highest = active.maxWithOrNull(compareBy<DigitalTimeAvailabilityDecision> { modePriority(it.mode) }.thenBy { it.blockedUntil }) ?: return DigitalTimeAvailabilityDecision(false)
        // For example, weekly QUIET until 21:00 and event FOCUS until 20:00 give FOCUS until
        // 21:00.
        return highest.copy(blockedUntil = active.mapNotNull { it.blockedUntil }.maxOrNull())
    }

    /**
     * A null or unknown mode ranks -1, below QUIET.
     */
    private fun modePriority(mode: String?): Int = when (mode) {
        "QUIET" -> 0
        "FOCUS" -> 1
        "PAUSE" -> 2
        else -> -1
    }

    private fun DigitalTimeBlockInterval.toAbsoluteInterval(baseDate: LocalDate, zone: ZoneId): Pair<ZonedDateTime, ZonedDateTime> {
        val startTime = LocalTime.parse(start)
        val endTime = LocalTime.parse(end)
        // An end at or before the start wraps past midnight, so equal times give a 24-hour block.
        // Text that LocalTime.parse cannot read throws DateTimeParseException.
        val endDate = if (endTime <= startTime) baseDate.plusDays(1) else baseDate
        return ZonedDateTime.of(LocalDateTime.of(baseDate, startTime), zone) to
            ZonedDateTime.of(LocalDateTime.of(endDate, endTime), zone)
    }
}
