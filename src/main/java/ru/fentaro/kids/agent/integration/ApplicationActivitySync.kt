/*
 * Chooses the days to sync: only today once a backfill is recorded for today, otherwise today back
 * through today minus six days.
 */
package ru.fentaro.kids.agent.integration

import java.time.LocalDate

internal const val APPLICATION_ACTIVITY_BACKFILL_DAYS = 7

internal fun applicationActivityDatesToSynchronize(
    today: LocalDate,
    lastBackfillDate: LocalDate?,
): List<LocalDate> =
    if (lastBackfillDate == today) {
        listOf(today)
    } else {
        (0 until APPLICATION_ACTIVITY_BACKFILL_DAYS).map { today.minusDays(it.toLong()) }
    }
