/*
 * Keeps at most one game session in private SharedPreferences and reconciles it with server data
 * so that local limits only tighten. synchronize merges a server DeviceGameSession, and
 * updateRemaining and updateReportedUsage adjust the stored session with a matching id. All of
 * them read through load, which rejects inconsistent data, and write every field through save. The
 * methods are synchronized on the store, so each read-modify-write on this instance runs alone.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import ru.fentaro.kids.agent.integration.DeviceGameSession

/**
 * Хранит один активный сеанс в SharedPreferences.
 */
class ActiveDeviceSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun load(): ActiveDeviceSession? {
        val sessionId = preferences.getString(KEY_SESSION_ID, null) ?: return null
        val applicationId = preferences.getString(KEY_APPLICATION_ID, null) ?: return null
        // Missing numeric keys read as -1, which the validity check below always rejects.
        val purchasedSeconds = preferences.getInt(KEY_PURCHASED_SECONDS, -1)
        val reportedUsedSeconds = preferences.getInt(KEY_REPORTED_USED_SECONDS, -1)
        val remainingMillis = preferences.getLong(KEY_REMAINING_MILLIS, -1L)
        val storedTrackingStartedAt = preferences.getLong(KEY_TRACKING_STARTED_AT_EPOCH_MILLIS, -1L)
        val storedBaselineUsedSeconds = preferences.getInt(KEY_BASELINE_USED_SECONDS, -1)
        // Example: with 600 purchased seconds, reported usage must lie in 0..600 and the remaining
        // time in 0..600000 ms.
        val valid = purchasedSeconds > 0 &&
            reportedUsedSeconds in 0..purchasedSeconds &&
            remainingMillis in 0..purchasedSeconds.toLong() * 1_000L
        // An invalid record yields null but is not removed; the next save overwrites it.
        if (!valid) return null

        // Без сохранённой точки отсчёта начинаем учёт с текущего момента
        // и уже отчитанного времени.
        val hasTrackingBaseline = storedTrackingStartedAt > 0L &&
            storedBaselineUsedSeconds in 0..purchasedSeconds
        val trackingStartedAt = if (hasTrackingBaseline) {
            storedTrackingStartedAt
        } else {
            System.currentTimeMillis()
        }
        val baselineUsedSeconds = if (hasTrackingBaseline) {
            storedBaselineUsedSeconds
        } else {
            reportedUsedSeconds
        }

        val session = ActiveDeviceSession(
            sessionId,
            applicationId,
            purchasedSeconds,
            reportedUsedSeconds,
            remainingMillis,
            trackingStartedAt,
            baselineUsedSeconds,
        )
        // Writing the substituted start time now stops later loads from restarting the count each
        // time; a failed write throws IllegalStateException.
        if (!hasTrackingBaseline) {
            check(save(session)) { "Не удалось обновить контроль активной сессии" }
        }
        return session
    }

    @Synchronized
    fun synchronize(session: DeviceGameSession): ActiveDeviceSession {
        // Any other status throws IllegalArgumentException before anything is read or written.
        require(session.status == "ACTIVE") {
            "Синхронизировать можно только активную сессию"
        }

        // Overuse is floored at zero: 3600 purchased and 4000 used gives 0 ms, while 600 used
        // gives 3000000 ms.
        val serverRemainingMillis = (session.purchasedSeconds - session.usedSeconds)
            .coerceAtLeast(0)
            .toLong() * 1_000L
        val current = load()
        // This is false when nothing valid is stored or the id differs; then all values come from
        // the server and local tracking restarts now.
        val sameSession = current?.sessionId == session.id
        val updated = ActiveDeviceSession(
            sessionId = session.id,
            applicationId = session.applicationId,
            purchasedSeconds = session.purchasedSeconds,
            reportedUsedSeconds = if (sameSession) {
                // Reported usage never moves backwards on resync.
                maxOf(current.reportedUsedSeconds, session.usedSeconds)
            } else {
                session.usedSeconds
            },
            remainingMillis = if (sameSession) {
                // Remaining time never grows on resync: local 1200000 ms and server 1500000 ms
                // keep 1200000.
                minOf(current.remainingMillis, serverRemainingMillis)
            } else {
                serverRemainingMillis
            },
            trackingStartedAtEpochMillis = if (sameSession) {
                // The same session keeps its original tracking start and baseline.
                current.trackingStartedAtEpochMillis
            } else {
                System.currentTimeMillis()
            },
            baselineUsedSeconds = if (sameSession) {
                current.baselineUsedSeconds
            } else {
                session.usedSeconds
            },
        )
        check(save(updated)) { "Не удалось сохранить активную сессию" }
        return updated
    }

    @Synchronized
    fun updateRemaining(sessionId: String, remainingMillis: Long): ActiveDeviceSession? {
        val current = load() ?: return null
        if (current.sessionId != sessionId) return null
        // The request is clamped to 0..purchased and then can only lower the value: current 300000
        // and a request of 500000 keep 300000, and a negative request gives 0.
        val updated = current.copy(
            remainingMillis = minOf(
                current.remainingMillis,
                remainingMillis.coerceIn(0, current.purchasedSeconds.toLong() * 1_000L),
            ),
        )
        check(save(updated)) { "Не удалось обновить остаток активной сессии" }
        return updated
    }

    /**
     * Повышает отчитанное время сессии, не выходя за купленное.
     */
    @Synchronized
    fun updateReportedUsage(sessionId: String, usedSeconds: Int): ActiveDeviceSession? {
        val current = load() ?: return null
        if (current.sessionId != sessionId) return null
        // With 600 purchased, current 200 and a report of 700, the result is 600; a report below
        // 200 changes nothing.
        val updated = current.copy(
            reportedUsedSeconds = maxOf(current.reportedUsedSeconds, usedSeconds)
                .coerceAtMost(current.purchasedSeconds),
        )
        check(save(updated)) { "Не удалось сохранить отчёт активной сессии" }
        return updated
    }

    @Synchronized
    fun clear(): Boolean = preferences.edit().clear().commit()

    /**
     * Writes all seven fields in one synchronous commit and returns false if it fails; callers
     * turn that into an exception.
     */
    private fun save(session: ActiveDeviceSession): Boolean = preferences.edit()
        .putString(KEY_SESSION_ID, session.sessionId)
        .putString(KEY_APPLICATION_ID, session.applicationId)
        .putInt(KEY_PURCHASED_SECONDS, session.purchasedSeconds)
        .putInt(KEY_REPORTED_USED_SECONDS, session.reportedUsedSeconds)
        .putLong(KEY_REMAINING_MILLIS, session.remainingMillis)
        .putLong(KEY_TRACKING_STARTED_AT_EPOCH_MILLIS, session.trackingStartedAtEpochMillis)
        .putInt(KEY_BASELINE_USED_SECONDS, session.baselineUsedSeconds)
        .commit()

    private companion object {
        const val PREFERENCES_NAME = "device_active_session"
        const val KEY_SESSION_ID = "session_id"
        const val KEY_APPLICATION_ID = "application_id"
        const val KEY_PURCHASED_SECONDS = "purchased_seconds"
        const val KEY_REPORTED_USED_SECONDS = "reported_used_seconds"
        const val KEY_REMAINING_MILLIS = "remaining_millis"
        const val KEY_TRACKING_STARTED_AT_EPOCH_MILLIS = "tracking_started_at_epoch_millis"
        const val KEY_BASELINE_USED_SECONDS = "baseline_used_seconds"
    }
}
