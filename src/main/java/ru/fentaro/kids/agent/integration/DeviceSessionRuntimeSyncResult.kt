/*
 * Outcome of a sync: the server session, if any, and whether it was settled.
 */
package ru.fentaro.kids.agent.integration

internal data class DeviceSessionRuntimeSyncResult(
    val session: DeviceGameSession?,
    val settled: Boolean
)
