/*
 * Reads the system's usage events (UsageStatsManager) for a time window. queryTransitions turns
 * one package's resumes and pauses, and the screen going off, into the foreground and background
 * transitions UsageIntervalCalculator pairs; loadApplicationActivity aggregates every included
 * package's launches and foreground seconds. A failed read is reported in the result's
 * errorMessage, not thrown.
 */
package ru.fentaro.kids.agent.platform.usage

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import ru.fentaro.kids.domain.GameSession
import ru.fentaro.kids.domain.UsageTransition
import ru.fentaro.kids.domain.UsageTransitionType

class UsageEventsRepository(context: Context) {
    private val appContext = context.applicationContext

    fun snapshot(session: GameSession, windowStartMillis: Long, nowMillis: Long): UsageEventsSnapshot =
        queryTransitions(session.applicationId, windowStartMillis, nowMillis)

    /**
     * The system query includes the start and excludes observedAt, so consecutive windows that
     * share a bound read each event once.
     */
    fun queryTransitions(
        packageName: String,
        startedAtUnixMillis: Long,
        observedAtUnixMillis: Long,
    ): UsageEventsSnapshot = runCatching {
        readEvents(startedAtUnixMillis, observedAtUnixMillis).mapNotNull { event ->
            when (event.type) {
                ApplicationUsageEventType.RESUMED ->
                    UsageTransitionType.FOREGROUND.takeIf { event.packageName == packageName }
                ApplicationUsageEventType.PAUSED ->
                    UsageTransitionType.BACKGROUND.takeIf { event.packageName == packageName }
                // The target is no longer used once the screen is off or the device shuts down.
                ApplicationUsageEventType.SCREEN_OFF,
                ApplicationUsageEventType.DEVICE_SHUTDOWN,
                -> UsageTransitionType.BACKGROUND
            }?.let { type -> UsageTransition(event.timestampMillis, type) }
        }
    }.fold(
        onSuccess = { UsageEventsSnapshot(it) },
        onFailure = { UsageEventsSnapshot(emptyList(), it.message ?: it.javaClass.simpleName) },
    )

    fun loadApplicationActivity(
        includedPackages: Set<String>,
        startMillis: Long,
        endMillis: Long,
        quotaExclusions: List<UsageExclusionInterval> = emptyList(),
    ): ApplicationLaunchesSnapshot = runCatching {
        aggregateApplicationActivity(
            events = readEvents(startMillis, endMillis),
            includedPackages = includedPackages,
            startMillis = startMillis,
            endMillis = endMillis,
            quotaExclusions = quotaExclusions,
        )
    }.fold(
        onSuccess = { ApplicationLaunchesSnapshot(it) },
        onFailure = { ApplicationLaunchesSnapshot(emptyList(), it.message ?: it.javaClass.simpleName) },
    )

    /**
     * Only the event kinds the aggregation knows are kept; activity stops and the rest are dropped.
     */
    private fun readEvents(startMillis: Long, endMillis: Long): List<ApplicationUsageEvent> {
        val manager = requireNotNull(appContext.getSystemService(UsageStatsManager::class.java)) {
            "UsageStatsManager недоступен"
        }
        val events = manager.queryEvents(startMillis, endMillis)
        val event = UsageEvents.Event()
        return buildList {
            while (events.getNextEvent(event)) {
                val type = when (event.eventType) {
                    UsageEvents.Event.ACTIVITY_RESUMED -> ApplicationUsageEventType.RESUMED
                    UsageEvents.Event.ACTIVITY_PAUSED -> ApplicationUsageEventType.PAUSED
                    UsageEvents.Event.SCREEN_NON_INTERACTIVE -> ApplicationUsageEventType.SCREEN_OFF
                    UsageEvents.Event.DEVICE_SHUTDOWN -> ApplicationUsageEventType.DEVICE_SHUTDOWN
                    else -> null
                } ?: continue
                add(ApplicationUsageEvent(event.packageName.orEmpty(), event.timeStamp, type))
            }
        }
    }
}
