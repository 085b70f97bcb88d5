/*
 * Settles a device game session and returns it with a fresh wallet read, wrapped in a Result. A
 * session whose status is exactly RESERVED is settled through the API with zero seconds; any other
 * status is settled locally from the remaining time.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context

import ru.fentaro.kids.agent.accessibility.SoftControlRuntime
import ru.fentaro.kids.agent.persistence.ActiveDeviceSession

internal class FinishGameSession(
    private val gameSession: DeviceGameSession,
    private val api: DeviceApiClient,
    private val activeCredentials: DeviceCredentials,
    private val active: ActiveDeviceSession?,
    private val context: Context
) {
    /**
     * Any exception thrown inside, including from requireNotNull or getOrThrow, becomes a failed
     * Result instead of propagating.
     */
    suspend operator fun invoke(): Result<Pair<DeviceGameSession, DeviceWalletSnapshot?>> =
        runCatching {
            val current = if (gameSession.status == "RESERVED") {
                // A session that was only reserved is settled with nothing granted.
                api.settleGameSession(
                    credentials = activeCredentials,
                    gameSessionId = gameSession.id,
                    usedSeconds = 0,
                    operationId = DeviceSessionRuntimeCoordinator.stableOperationId(
                        kind = "refund",
                        sessionId = gameSession.id,
                        usedSeconds = 0
                    )
                )
            } else {
                // Prefer the live budget when it tracks this session's application.
                val runtime = SoftControlRuntime.snapshot()
                    .takeIf { it.targetPackageName == gameSession.applicationId }
                // The stored active session is used only when no runtime snapshot matches this
                // application; if active is then null, the call throws and the Result fails.
                val remainingMs = runtime?.remainingMillis ?: requireNotNull(active).remainingMillis
                requireNotNull(
                    DeviceSessionRuntimeCoordinator.settleNow(
                        context = context.applicationContext,
                        remainingMillis = remainingMs
                    ).getOrThrow().session
                )
            }
            // The wallet is read only after settlement succeeds, so a failed read fails the whole
            // Result even though the session is already settled.
            current to api.readWallet(activeCredentials)
        }
}
