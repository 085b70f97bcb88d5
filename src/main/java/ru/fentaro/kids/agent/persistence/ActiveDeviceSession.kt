package ru.fentaro.kids.agent.persistence

/**
 * Локально сохранённое право на игру.
 *
 * [reportedUsedSeconds] — время, о котором уже сообщено. [trackingStartedAtEpochMillis]
 * и [baselineUsedSeconds] задают точку отсчёта локального учёта времени.
 */
data class ActiveDeviceSession(
    val sessionId: String,
    val applicationId: String,
    val purchasedSeconds: Int,
    val reportedUsedSeconds: Int,
    val remainingMillis: Long,
    val trackingStartedAtEpochMillis: Long = 0L,
    val baselineUsedSeconds: Int = 0,
)
