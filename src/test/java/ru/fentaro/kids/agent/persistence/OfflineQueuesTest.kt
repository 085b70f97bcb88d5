/*
 * The offline purchase and task-action queues: what they keep across new queue objects, how a
 * failure is recorded, and that a damaged queue is reported and never overwritten.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.fentaro.kids.agent.integration.DeviceTaskAction
import ru.fentaro.kids.agent.integration.QueuedSessionPurchase
import ru.fentaro.kids.agent.integration.TaskActionFailureKind

/**
 * Exercises the session-purchase and task-action queues, which keep their lists as JSON in
 * preferences and return the whole remaining list from each change. Fresh queue objects read back
 * what an earlier object wrote. Later preferences are edited by hand to show which stored shapes
 * load and what a damaged list does to later calls.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineQueuesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun purchaseQueueKeepsOnePurchasePerApplicationUntilCompleted() {
        val queue = DeviceSessionPurchaseQueue(context)
        // An applicationId made only of a space is rejected.
        assertThrows(IllegalArgumentException::class.java) { queue.enqueue(" ", 600) }
        // A zero duration is rejected.
        assertThrows(IllegalArgumentException::class.java) { queue.enqueue("com.example.game", 0) }
        // enqueue returns the whole queue; the queue generates the operationId, and the createdAt
        // time comes from nowEpochMillis.
        val queued = queue.enqueue("com.example.game", 600, nowEpochMillis = 5L).single()
        assertEquals(QueuedSessionPurchase("com.example.game", 600, queued.operationId, 5L), queued)
        // A second purchase for an application that already has one queued throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { queue.enqueue("com.example.game", 300) }
        // The error text is 800 characters long.
        queue.recordFailure(queued.operationId, "x".repeat(800))
        val failed = DeviceSessionPurchaseQueue(context).load().purchases.single()
        // A fresh queue reads one attempt and an error cut to 500 characters.
        assertEquals(1 to 500, failed.attemptCount to failed.lastError!!.length)
        // complete returns what remains, which here is nothing.
        assertEquals(emptyList<QueuedSessionPurchase>(), queue.complete(queued.operationId))
    }

    @Test
    fun taskQueueRecordsTheFailureKindAndDiscardsByOperation() {
        val queue = DeviceTaskActionQueue(context)
        val start = queue.enqueue("occ-1", DeviceTaskAction.START, 1L).single()
        // Two actions for one occurrence are both kept, so last() is the SUBMIT that was just
        // added.
        val submit = queue.enqueue("occ-1", DeviceTaskAction.SUBMIT, 2L).last()
        queue.recordFailure(submit.operationId, "offline", TaskActionFailureKind.OFFLINE)
        // Only the failed action changes: its attempt count goes to 1, and its error and failure
        // kind are stored.
        assertEquals(
            listOf(start, submit.copy(attemptCount = 1, lastError = "offline", failureKind = TaskActionFailureKind.OFFLINE)),
            DeviceTaskActionQueue(context).load().actions,
        )
        // discard returns the remaining actions.
        assertEquals(listOf(start), queue.discard(submit.operationId))
        assertNull(queue.load().errorMessage)
    }

    @Test
    fun damagedQueuesAreReportedAndRefuseChanges() {
        // Opens a named preference file so the queues' stored JSON can be rewritten directly.
        val preferences = { name: String -> context.getSharedPreferences(name, Context.MODE_PRIVATE) }
        preferences("device_session_purchase_queue").edit()
            .putString("purchases_json", """[{"applicationId":"a","durationSeconds":60,"operationId":"o","createdAtEpochMillis":1}]""").commit()
        // The missing fields load as the defaults of QueuedSessionPurchase.
        assertEquals(listOf(QueuedSessionPurchase("a", 60, "o", 1L)), DeviceSessionPurchaseQueue(context).load().purchases)
        preferences("device_task_action_queue").edit()
            .putString("actions_json", """[{"occurrenceId":"o","action":"FINISH","operationId":"p","createdAtEpochMillis":1}]""").commit()
        val tasks = DeviceTaskActionQueue(context)
        // One unreadable action makes the whole queue report damage instead of dropping that
        // entry.
        assertEquals("Локальная очередь действий повреждена", tasks.load().errorMessage)
        // A damaged queue refuses new actions.
        assertThrows(IllegalStateException::class.java) { tasks.enqueue("o", DeviceTaskAction.START) }
        preferences("device_session_purchase_queue").edit().putString("purchases_json", "{").commit()
        // Unparseable JSON makes complete throw rather than start a new list.
        assertThrows(IllegalStateException::class.java) { DeviceSessionPurchaseQueue(context).complete("o") }
        // The damaged value is left in storage exactly as written.
        assertEquals("{", preferences("device_session_purchase_queue").getString("purchases_json", null))
    }
}
