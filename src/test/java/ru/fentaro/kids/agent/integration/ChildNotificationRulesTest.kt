/*
 * The notification coordinators' rules: the first look at a child only records what is there, and
 * afterwards only what is new is announced, once: an answer to a request seen open, a star gain
 * an adult gave (not one that answers a request), a task added, approved or returned. Each queues
 * its celebration for the overlay.
 */
package ru.fentaro.kids.agent.integration

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChildNotificationRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val celebrations = ChildCelebrationStore(context)

    /** Titles of the notifications posted so far (a group's summary aside). */
    private fun posted(): Set<String> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
            .mapTo(HashSet()) { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    private fun request(id: String, status: String, response: String? = "GRANT_STARS") =
        DeviceChildAssistanceRequest(id, "STARS", null, status, "2026-12-16T10:00:00Z", null, "Анна", response.takeIf { status == "FULFILLED" }, 2, null)

    @Test
    fun onlyAnswersToRequestsSeenOpenAreAnnouncedAndEachOnce() {
        val coordinator = ChildRequestNotificationCoordinator(context)
        val first = listOf(request("old", "FULFILLED"), request("a", "OPEN"), request("b", "OPEN"), request("c", "OPEN"))
        assertEquals(emptyList<String>(), coordinator.observe("misha", first).map { it.id })

        // "d" was never seen open; "c" was answered in a way the child is not told about.
        val answered = listOf(
            request("old", "FULFILLED"), request("a", "FULFILLED"), request("b", "DECLINED"),
            request("c", "FULFILLED", response = "SOMETHING_ELSE"), request("d", "FULFILLED"),
        )
        assertEquals(listOf("a", "b"), coordinator.observe("misha", answered).map { it.id })
        assertEquals(emptyList<String>(), coordinator.observe("misha", answered).map { it.id })
        assertEquals(setOf("+2 звезды", "Ответ на просьбу"), posted())
    }

    @Test
    fun onlyNewStarGainsFromAnAdultAreAnnouncedAndCelebrated() {
        val coordinator = ChildStarNotificationCoordinator(context)
        fun entry(id: String, type: String, delta: Int, reason: String = "") = DeviceWalletEntry(id, type, delta, delta, reason, "2026-12-16T10:00:00Z")
        val start = listOf(entry("e1", "MANUAL_REWARD", 40, "Стартовые звёзды"))
        assertEquals(emptyList<DeviceWalletEntry>(), coordinator.observe("misha", start))

        val later = start + listOf(
            entry("e2", "MANUAL_REWARD", 3, "За уборку"),
            entry("e3", "MANUAL_REWARD", 5, "По просьбе ребёнка"),
            entry("e4", "TASK_REWARD", 10),
            entry("e5", "SESSION_CAPTURE", -5),
            entry("e6", "SCHEDULED_GRANT", 1),
        )
        assertEquals(listOf("e6", "e2"), coordinator.observe("misha", later).map { it.id })
        assertEquals(emptyList<DeviceWalletEntry>(), coordinator.observe("misha", later))
        assertEquals(setOf("+1 звезда", "+3 звезды"), posted())
        assertEquals(
            listOf(ChildCelebration.StarsAdded("e6", 1, "Регулярный бонус"), ChildCelebration.StarsAdded("e2", 3, "За уборку")),
            celebrations.drain("misha"),
        )
        assertEquals(emptyList<ChildCelebration>(), celebrations.drain("misha"))
    }

    @Test
    fun tasksAddedApprovedOrReturnedAreAnnouncedOnce() {
        val coordinator = ChildTaskNotificationCoordinator(context)
        fun task(id: String, status: String, comment: String? = null) = DeviceTaskOccurrence(id, "Дело $id", "2026-12-16", 2, true, status, comment)
        assertEquals(emptyList<Any>(), coordinator.observe("misha", listOf(task("a", "PENDING_APPROVAL"), task("b", "PENDING_APPROVAL"))))

        // "a" approved (it leaves the list), "b" returned with a comment, "c" added.
        val next = listOf(task("b", "REJECTED", "Ещё раз"), task("c", "ASSIGNED"))
        assertEquals(
            listOf(ChildTaskNotificationKind.RETURNED, ChildTaskNotificationKind.ASSIGNED, ChildTaskNotificationKind.APPROVED),
            coordinator.observe("misha", next).map { it.kind },
        )
        assertEquals(emptyList<Any>(), coordinator.observe("misha", next))
        assertEquals(setOf("Дело вернули", "Новое дело", "+2 звезды"), posted())
        assertEquals(
            listOf(ChildCelebration.TaskAssigned("c", "Дело c", 2), ChildCelebration.StarsAdded("approved:a", 2, "За дело «Дело a»")),
            celebrations.drain("misha"),
        )
    }
}
