/*
 * Holds the server date, time and family timezone plus one revision string per synced area, all as
 * strings.
 */
package ru.fentaro.kids.agent.integration

data class DeviceSyncRevisions(
    val serverDate: String,
    val serverTime: String,
    val familyTimezone: String,
    val profile: String,
    val tasks: String,
    val calendar: String,
    val wallet: String,
    val policies: String,
    val sessions: String
)
