/*
 * Derives revision-list keys from sync revisions and tests whether a wallet carries any time-based
 * restriction.
 */
package ru.fentaro.kids.agent.integration

const val DASHBOARD_RESOURCE_RECHECK_MILLIS: Long = 30_000L

/**
 * Lists compare element by element, so a change in any of these seven revisions changes the key.
 */
fun DeviceSyncRevisions.walletRefreshKey(): List<String> =
    listOf(serverDate, familyTimezone, profile, wallet, sessions, calendar, policies)

/**
 * Narrower key that changes only with the server date, the family timezone or the sessions
 * revision.
 */
fun DeviceSyncRevisions.sessionRefreshKey(): List<String> =
    listOf(serverDate, familyTimezone, sessions)

/**
 * A set block flag, a block end time, a schedule entry or an event restriction is enough on its
 * own.
 */
fun DeviceWalletSnapshot.hasTimeSensitiveRestrictions(): Boolean =
    digitalTimeBlocked ||
        digitalTimeBlockedUntil != null ||
        digitalTimeBlockSchedule.isNotEmpty() ||
        digitalTimeEventRestrictions.isNotEmpty()
