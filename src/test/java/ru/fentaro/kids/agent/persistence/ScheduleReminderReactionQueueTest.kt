/*
 * ScheduleReminderReactionQueue: one reaction per reminder, action and trigger time, sent once the
 * device is paired, and kept after a failure only while the failure may pass.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.integration.DeviceHttpRequest
import ru.fentaro.kids.agent.integration.DeviceHttpResponse
import ru.fentaro.kids.agent.integration.DeviceHttpTransport
import ru.fentaro.kids.agent.integration.ScheduledEventReminder
import stubs.host.AndroidKeyStoreProvider

/**
 * Drives the reminder-reaction queue with a stub transport whose answer depends on the action in
 * each request body. Reactions are queued before any pairing exists, then the device is bound and
 * the queue is flushed again. load() shows which reactions the queue keeps.
 */
@RunWith(RobolectricTestRunner::class)
class ScheduleReminderReactionQueueTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The first field is the reminder's key; the test later makes a second reminder by changing
     * only that key.
     */
    private val reminder = ScheduledEventReminder("lesson", "Урок", null, "2026-01-01T10:00:00Z", 10, 1_000L)

    /** Answers each reaction with the status its action names: "done" 204, "snooze" 503, else 400. */
    private val api = DeviceApiClient(
        object : DeviceHttpTransport {
            // The body is parsed as JSON, so every request this queue sends must carry a body with
            // an "action" field.
            override fun execute(request: DeviceHttpRequest) =
                when (JSONObject(request.body!!).getString("action")) {
                    "done" -> DeviceHttpResponse(204, "")
                    "snooze" -> DeviceHttpResponse(503, "")
                    else -> DeviceHttpResponse(400, """{"error":{"code":"bad_action","message":"Нет"}}""")
                }
        },
    )

    @Test
    fun reactionsWaitForPairingAndOnlyRetryableFailuresStay() {
        val queue = ScheduleReminderReactionQueue(context)
        // A snooze time of 0 ms is used, so it must serialize as the Unix epoch.
        val snooze = queue.enqueue(reminder, "snooze", snoozedUntilMillis = 0L)
        queue.enqueue(reminder, "snooze", snoozedUntilMillis = 60_000L)
        queue.enqueue(reminder, "done")
        queue.enqueue(reminder.copy(key = "walk"), "dismiss")
        // The first entry keeps its 0 ms snooze time, formatted as an ISO-8601 UTC instant.
        assertEquals("1970-01-01T00:00:00Z", queue.load().first().snoozedUntil)
        // Without a stored binding, flush sends nothing and reports 0.
        assertEquals(0, queue.flush(api))
        // Three entries remain: one snooze, "done" and "dismiss"; the second snooze did not add a
        // fourth.
        assertEquals(3, queue.load().size)

        AndroidKeyStoreProvider.install()
        DeviceCredentialStore(context).save(DeviceCredentials("http://127.0.0.1:8080", "d1", "f1", "c1", "token"))
        // A new queue object flushes with the binding: "done" gets 204 and counts, "snooze" gets
        // 503, and "dismiss" gets 400.
        assertEquals(1, ScheduleReminderReactionQueue(context).flush(api))
        // Only the 503 snooze is kept, equal to the value enqueue returned; the 400 reaction is
        // dropped.
        assertEquals(listOf(snooze), queue.load())
    }
}
