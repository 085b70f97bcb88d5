/*
 * Holds, as one immutable value, an application's policy with the star balance, daily limits, open
 * session, time block and pending access request.
 */
package ru.fentaro.kids.agent.integration

/**
 * Any nullable field may be null; equality and copy come from the data class.
 */
data class RestrictedApplicationOffer(
    val policy: DeviceApplicationPolicy,
    val availableStars: Int,
    val remainingSpendToday: Int?,
    val remainingEntertainmentSecondsToday: Int?,
    val maximumMinutes: Int,
    val openSession: DeviceGameSession?,
    val digitalTimeBlocked: Boolean,
    val digitalTimeBlockedUntil: String?,
    val openAccessRequest: DeviceChildAssistanceRequest?,
)
