/*
 * Spreads reconnect syncs across devices and decides when a refresh can be skipped: only with no
 * pending work and previous revisions equal to the current ones apart from server time, so a null
 * previous never skips.
 */
package ru.fentaro.kids.agent.integration

/**
 * Width of the spread window; floorMod keeps each delay in 0..19999 even for a negative hash code,
 * so -5 maps to 19995.
 */
const val DEVICE_SYNC_SPREAD_MILLIS: Int = 20_000

// Stable per-device delay that spreads sync requests across the window.
fun deviceSyncDelayMillis(deviceId: String): Long =
    Math.floorMod(deviceId.hashCode(), DEVICE_SYNC_SPREAD_MILLIS).toLong()

// Revisions are compared with the server time ignored.
fun canSkipReconnectRefresh(
    previous: DeviceSyncRevisions?,
    current: DeviceSyncRevisions,
    hasPendingWork: Boolean,
): Boolean = !hasPendingWork && previous?.copy(serverTime = current.serverTime) == current
