/*
 * Asks the usage-events repository for the active session's app transitions inside a time window.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.platform.usage.UsageEventsRepository
import ru.fentaro.kids.agent.platform.usage.UsageEventsSnapshot
import ru.fentaro.kids.domain.GameSession

/**
 * windowStart becomes the query start and windowEnd the observation time, both passed unchanged.
 */
internal suspend fun usageSnapshot(
    usageEventsRepository: UsageEventsRepository,
    activeSession: GameSession,
    windowStart: Long,
    windowEnd: Long,
): UsageEventsSnapshot = usageEventsRepository.queryTransitions(
    packageName = activeSession.applicationId,
    startedAtUnixMillis = windowStart,
    observedAtUnixMillis = windowEnd,
)
