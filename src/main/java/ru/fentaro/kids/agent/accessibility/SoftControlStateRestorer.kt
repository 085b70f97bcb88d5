/*
 * Rebuilds the shared SoftControlRuntime budget from persisted data and picks its source by
 * priority: a stored device session comes first. The saved prototype state's current session is
 * used only when no device credentials are stored. Runtime control needs usage access plus
 * accessibility, and without both the tracker is cleared even when data exists. The method returns
 * true only when it configured the tracker and false after every clear.
 */
package ru.fentaro.kids.agent.accessibility

import android.content.Context
import ru.fentaro.kids.agent.persistence.ActiveDeviceSessionStore
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.persistence.PrototypeStateRepository
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager
import ru.fentaro.kids.domain.SessionStatus

/**
 * Синхронно восстанавливает foreground tracker из сохранённого состояния.
 */
object SoftControlStateRestorer {
    /**
     * @param accessibilityConnected служба специальных возможностей уже подключена,
     * поэтому проверка системных настроек не требуется.
     */
    fun restore(context: Context, accessibilityConnected: Boolean = false): Boolean {
        val usageGranted = UsageAccessManager(context).isGranted()
        // Accessibility settings are queried only when the service is not already known to be
        // connected, and the && skips that query entirely when usage access is missing.
        val canRuntimeControl = usageGranted &&
            (accessibilityConnected || AccessibilitySettingsManager(context).isGranted())
        val deviceSession = ActiveDeviceSessionStore(context).load()
        if (deviceSession != null && canRuntimeControl) {
            SoftControlRuntime.configure(
                deviceSession.applicationId,
                deviceSession.remainingMillis,
            )
            return true
        }

        // При наличии учётных данных устройства сохранённое прототипное состояние не используется.
        if (DeviceCredentialStore(context).load().credentials != null) {
            SoftControlRuntime.clear()
            return false
        }

        val stored = PrototypeStateRepository(context).load().state
        if (stored == null) {
            SoftControlRuntime.clear()
            return false
        }

        val activeSession = stored.sessionEngineState.sessions
            .find { it.id == stored.currentSessionId }
        // A missing current session, or one in any status other than ACTIVE, leads to clear.
        val canUseStoredSession = activeSession?.status == SessionStatus.ACTIVE && canRuntimeControl
        if (canUseStoredSession) {
            // The stored seconds minus usageRemainderMillis, clamped at zero. For example, 300 s
            // with a 1500 ms remainder gives 298500 ms, and a remainder larger than the stored
            // time gives 0.
            val remainingMillis = (activeSession.remainingSeconds * 1_000L -
                stored.usageRemainderMillis).coerceAtLeast(0L)
            SoftControlRuntime.configure(activeSession.applicationId, remainingMillis)
            return true
        } else {
            SoftControlRuntime.clear()
            return false
        }
    }
}
