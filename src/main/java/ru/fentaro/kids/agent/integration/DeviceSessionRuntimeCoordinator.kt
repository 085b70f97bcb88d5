/*
 * Keeps one stored active game session in step with the server. Each call runs under a single
 * mutex: it saves the new remaining time, reports any newly used seconds as usage, and settles and
 * clears the session once it ends. recordAndSync settles only when remaining time reaches zero,
 * and then for the full purchased amount. settleNow settles at once for the seconds used so far.
 * Both get used seconds from usedSecondsForRemaining, so reported usage never goes down, and both
 * take deterministic ids from stableOperationId, so repeated inputs give repeated ids. Every
 * exception is returned as a failed Result.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.fentaro.kids.agent.persistence.ActiveDeviceSessionStore
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import java.util.UUID

internal object DeviceSessionRuntimeCoordinator {
    /**
     * Shared by both entry points, so their load, update, report and clear steps on the store
     * never interleave.
     */
    private val mutex = Mutex()

    suspend fun recordAndSync(
        context: Context,
        remainingMillis: Long
    ): Result<DeviceSessionRuntimeSyncResult> = mutex.withLock {
        runCatching {
            val applicationContext = context.applicationContext
            val activeSessionStore = ActiveDeviceSessionStore(applicationContext)
            // With no stored session there is nothing to sync, so the result is empty and
            // unsettled rather than a failure.
            val stored = activeSessionStore.load() ?: return@runCatching DeviceSessionRuntimeSyncResult(null, false)
            // The remaining time is saved before any network call, so it persists even if
            // reporting fails. A null from the store becomes an IllegalArgumentException captured
            // by runCatching.
            val active = requireNotNull(activeSessionStore.updateRemaining(stored.sessionId, remainingMillis))
            val credentials = requireNotNull(DeviceCredentialStore(applicationContext).load().credentials) {
                "Привязка устройства недоступна"
            }.withConfiguredServerUrl()
            val expectedUsedSeconds = usedSecondsForRemaining(
                active.purchasedSeconds,
                active.remainingMillis,
                active.reportedUsedSeconds
            )
            val client = DeviceApiClient()
            // The helper clamps to at least reportedUsedSeconds, so an equal value means nothing
            // new to report.
            val usageSession = if (expectedUsedSeconds > active.reportedUsedSeconds) {
                client.reportGameSessionUsage(
                    credentials = credentials,
                    gameSessionId = active.sessionId,
                    cumulativeUsedSeconds = expectedUsedSeconds,
                    operationId = stableOperationId("usage", active.sessionId, expectedUsedSeconds)
                ).also {
                    // Runs only after the report call returns, so a failed report leaves the old
                    // value and the next call sends the same seconds and operation id again.
                    activeSessionStore.updateReportedUsage(active.sessionId, expectedUsedSeconds)
                }
            } else {
                null
            }

            // Any nonzero remaining time leaves the session open and returns the usage response,
            // or null if nothing was reported.
            if (active.remainingMillis != 0L) {
                return@runCatching DeviceSessionRuntimeSyncResult(usageSession, settled = false)
            }

            val settled = client.settleGameSession(
                credentials = credentials,
                gameSessionId = active.sessionId,
                usedSeconds = active.purchasedSeconds,
                operationId = stableOperationId("settle", active.sessionId, active.purchasedSeconds)
            )
            check(activeSessionStore.clear()) { "Не удалось очистить завершённую сессию" }
            DeviceSessionRuntimeSyncResult(settled, settled = true)
        }
    }

    suspend fun settleNow(
        context: Context,
        remainingMillis: Long
    ): Result<DeviceSessionRuntimeSyncResult> = mutex.withLock {
        runCatching {
            val applicationContext = context.applicationContext
            val activeSessionStore = ActiveDeviceSessionStore(applicationContext)
            // Unlike recordAndSync, a missing session here produces a failed Result.
            val stored = requireNotNull(activeSessionStore.load()) { "Активная сессия не найдена" }
            val active = requireNotNull(activeSessionStore.updateRemaining(stored.sessionId, remainingMillis))
            val credentials = requireNotNull(DeviceCredentialStore(applicationContext).load().credentials) {
                "Привязка устройства недоступна"
            }.withConfiguredServerUrl()
            val usedSeconds = usedSecondsForRemaining(
                active.purchasedSeconds,
                active.remainingMillis,
                active.reportedUsedSeconds
            )
            val client = DeviceApiClient()
            if (usedSeconds > active.reportedUsedSeconds) {
                client.reportGameSessionUsage(
                    credentials = credentials,
                    gameSessionId = active.sessionId,
                    cumulativeUsedSeconds = usedSeconds,
                    operationId = stableOperationId("usage", active.sessionId, usedSeconds)
                )
                activeSessionStore.updateReportedUsage(active.sessionId, usedSeconds)
            }
            // Settles with the computed seconds rather than the purchased total, so an early end
            // reflects only the time consumed.
            val settled = client.settleGameSession(
                credentials = credentials,
                gameSessionId = active.sessionId,
                usedSeconds = usedSeconds,
                operationId = stableOperationId("settle", active.sessionId, usedSeconds)
            )
            check(activeSessionStore.clear()) { "Не удалось очистить завершённую сессию" }
            DeviceSessionRuntimeSyncResult(settled, settled = true)
        }
    }

    // Seconds used so far, kept between the already reported value and the purchased total.
    internal fun usedSecondsForRemaining(
        purchasedSeconds: Int,
        remainingMillis: Long,
        reportedUsedSeconds: Int
    ): Int {
        // For example, 600 purchased seconds with 125_500 ms remaining gives 600_000 ms total and
        // (600_000 - 125_500) / 1000 = 474 seconds, with the partial second dropped.
        val totalMilliseconds = purchasedSeconds * 1000L
        // Negative remaining time counts as zero, which yields the full purchased seconds.
        val usedSeconds = (totalMilliseconds - remainingMillis.coerceAtLeast(0L)) / 1000L
        // Clamping lifts a negative result, from remaining time above the total, up to the
        // reported value. coerceIn throws if reportedUsedSeconds exceeds purchasedSeconds.
        return usedSeconds.toInt().coerceIn(reportedUsedSeconds, purchasedSeconds)
    }

    // Name-based UUID, so the same kind, session and seconds always give the same id.
    internal fun stableOperationId(kind: String, sessionId: String, usedSeconds: Int): String {
        // The kind prefix keeps usage and settle ids apart, and each new seconds value yields a
        // new id.
        val key = "$kind:$sessionId:$usedSeconds"
        return UUID.nameUUIDFromBytes(key.toByteArray(Charsets.UTF_8)).toString()
    }
}
