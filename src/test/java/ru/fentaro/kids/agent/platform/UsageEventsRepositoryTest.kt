/*
 * UsageEventsRepository over the host's UsageStatsManager: one package's transitions for the
 * interval calculator, and the day's launches and seconds per included application.
 */
package ru.fentaro.kids.agent.platform

import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fentaro.kids.agent.platform.usage.ApplicationLaunchesSnapshot
import ru.fentaro.kids.agent.platform.usage.DailyApplicationLaunch
import ru.fentaro.kids.agent.platform.usage.UsageEventsRepository
import ru.fentaro.kids.agent.platform.usage.UsageEventsSnapshot
import ru.fentaro.kids.agent.platform.usage.UsageExclusionInterval
import ru.fentaro.kids.domain.UsageIntervalCalculator
import ru.fentaro.kids.domain.UsageTransition
import ru.fentaro.kids.domain.UsageTransitionType.BACKGROUND
import ru.fentaro.kids.domain.UsageTransitionType.FOREGROUND

/**
 * Loads a recorded day into the shadow UsageStatsManager before each test, then reads it back
 * through UsageEventsRepository. The first test turns one package's events into foreground and
 * background transitions and feeds them to UsageIntervalCalculator. The second checks
 * per-application launches, seconds, and seconds outside exclusion intervals.
 */
@RunWith(RobolectricTestRunner::class)
class UsageEventsRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val repository = UsageEventsRepository(context)

    @Before
    fun recordADay() {
        // The shadow records the events that the repository's queries return.
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        // MAPS resumes twice in a row, and a system-package screen-off event at 152_000 falls
        // between two GAME resumes.
        listOf(
            Triple(GAME, 1_000L, Event.ACTIVITY_RESUMED),
            Triple(GAME, 61_000L, Event.ACTIVITY_PAUSED),
            Triple(GAME, 61_500L, Event.ACTIVITY_STOPPED),
            Triple(MAPS, 62_000L, Event.ACTIVITY_RESUMED),
            Triple(MAPS, 63_000L, Event.ACTIVITY_RESUMED),
            Triple(GAME, 92_000L, Event.ACTIVITY_RESUMED),
            Triple("android", 152_000L, Event.SCREEN_NON_INTERACTIVE),
            Triple(GAME, 200_000L, Event.ACTIVITY_RESUMED),
        ).forEach { (packageName, at, type) -> usage.addEvent(packageName, at, type) }
    }

    @Test
    fun transitionsOfOnePackageFeedTheIntervalCalculator() {
        // The queried range ends at 180_000, so the GAME resume at 200_000 is left out.
        val snapshot = repository.queryTransitions(GAME, 0L, 180_000L)
        // The stop at 61_500 adds no transition after the pause at 61_000, and the system
        // screen-off at 152_000 becomes a BACKGROUND for GAME.
        val expected = listOf(1_000L to FOREGROUND, 61_000L to BACKGROUND, 92_000L to FOREGROUND, 152_000L to BACKGROUND)
        assertEquals(UsageEventsSnapshot(expected.map { (at, type) -> UsageTransition(at, type) }), snapshot)
        // (61_000 − 1_000) + (152_000 − 92_000) = 120_000 ms.
        assertEquals(120_000L, UsageIntervalCalculator().calculate(snapshot.transitions, 0L, 180_000L).usageMillis)
    }

    @Test
    fun dailyActivityCountsLaunchesAndSecondsOfIncludedApplications() {
        // The intervals overlap, so together they cover 100_000 to 122_000, which is 22 s.
        val exclusions = listOf(UsageExclusionInterval(100_000L, 110_000L), UsageExclusionInterval(105_000L, 122_000L))
        assertEquals(
            ApplicationLaunchesSnapshot(
                listOf(
                    DailyApplicationLaunch(GAME, launchCount = 3, usedSeconds = 140, usedOutsideControlSeconds = 118),
                    DailyApplicationLaunch(MAPS, launchCount = 1, usedSeconds = 30),
                ),
            ),
            repository.loadApplicationActivity(setOf(GAME, MAPS), 0L, 220_000L, exclusions),
        )
        // Without exclusions, the seconds outside control equal all 140 used seconds.
        assertEquals(listOf(DailyApplicationLaunch(GAME, 3, 140, 140)), repository.loadApplicationActivity(setOf(GAME), 0L, 220_000L).applications)
    }

    private companion object {
        const val GAME = "com.example.game"
        const val MAPS = "com.example.maps"
    }
}
