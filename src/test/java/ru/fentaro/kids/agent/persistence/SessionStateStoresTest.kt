/*
 * The stores of a running session: ActiveDeviceSessionStore only tightens what the server reports,
 * and PrototypeStateRepository keeps the wallet, engine and usage cursor and refuses inconsistent
 * snapshots with a message.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.fentaro.kids.agent.integration.DeviceGameSession
import ru.fentaro.kids.domain.GameSessionEngine
import ru.fentaro.kids.domain.LocalWallet
import ru.fentaro.kids.domain.Tariff

/**
 * Tests two session stores against preferences on the Robolectric application context.
 * ActiveDeviceSessionStore gets server session records and local estimates, and must only ever
 * lower the remaining time of the stored session. PrototypeStateRepository saves a state built by
 * activePrototypeState, then saves broken copies and checks that load names each inconsistency.
 */
@RunWith(RobolectricTestRunner::class)
class SessionStateStoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun server(id: String = "s1", used: Int, status: String = "ACTIVE") =
        DeviceGameSession(id, "d1", "com.example.game", 10, 600, 600, used, 10, status = status, replayed = false)

    @Test
    fun activeSessionLimitsOnlyTighten() {
        val store = ActiveDeviceSessionStore(context)
        // A session whose status is COMPLETED cannot be synchronized.
        assertThrows(IllegalArgumentException::class.java) { store.synchronize(server(used = 0, status = "COMPLETED")) }
        val first = store.synchronize(server(used = 100))
        assertEquals(500_000L, first.remainingMillis)
        // A larger local estimate than 500_000 ms is ignored.
        assertEquals(500_000L, store.updateRemaining("s1", 700_000L)!!.remainingMillis)
        assertEquals(400_000L, store.updateRemaining("s1", 400_000L)!!.remainingMillis)
        // Updating an id other than the stored session's returns null.
        assertNull(store.updateRemaining("other", 0L))
        // A new store object syncs used = 50, which alone would give 550_000 ms; the stored
        // 400_000 ms is kept.
        val resynced = ActiveDeviceSessionStore(context).synchronize(server(used = 50))
        assertEquals(first.copy(remainingMillis = 400_000L), resynced)
        // Reported usage of 900 seconds is capped at 600.
        assertEquals(600, store.updateReportedUsage("s1", 900)!!.reportedUsedSeconds)
        // A negative estimate clamps to 0.
        assertEquals(0L, store.updateRemaining("s1", -5L)!!.remainingMillis)
        // Another session id replaces the stored one: its 300_000 ms comes from (600 − 300) ×
        // 1000, not from s1's 0.
        assertEquals(300_000L, store.synchronize(server(id = "s2", used = 300)).remainingMillis)
        assertTrue(store.clear())
        assertNull(store.load())
    }

    @Test
    fun prototypeStateRoundTripsAndRefusesInconsistentSnapshots() {
        val state = activePrototypeState(600L, remainderMillis = 999L)
        val repository = PrototypeStateRepository(context)
        assertTrue(repository.save(state))
        assertEquals(PrototypeStateLoadResult(state), PrototypeStateRepository(context).load())

        // Each copy breaks one rule: a remainder of a full second, an active session without a
        // usage cursor, a current session id the engine does not hold, and an open foreground with
        // no current session.
        listOf(
            state.copy(usageRemainderMillis = 1_000L) to "Остаток миллисекунд должен быть меньше секунды",
            state.copy(usageCursorMillis = null) to "Активная сессия должна иметь курсор UsageEvents",
            state.copy(currentSessionId = "missing") to "Текущая сессия отсутствует в сохранённом состоянии",
            state.copy(currentSessionId = null) to "Незакрытый foreground допустим только для активной сессии",
        ).forEach { (broken, message) ->
            repository.save(broken)
            // A broken state loads as no state plus the message for its rule.
            assertEquals(PrototypeStateLoadResult(null, message), repository.load())
        }
        val preferences = context.getSharedPreferences("prototype_state", Context.MODE_PRIVATE)
        repository.save(state)
        // Rewrites only schemaVersion in the stored JSON.
        val stored = JSONObject(preferences.getString("state_json", null)!!).put("schemaVersion", 2)
        preferences.edit().putString("state_json", stored.toString()).commit()
        // Schema version 2 is refused with an unsupported-version message.
        assertEquals("Неподдерживаемая версия локального состояния", repository.load().errorMessage)
    }
}

/**
 * A saved prototype state whose current session of com.example.game is ACTIVE and unused, after an
 * earlier purchase that was finished unused.
 */
internal fun activePrototypeState(durationSeconds: Long, remainderMillis: Long): PrototypePersistentState {
    val wallet = LocalWallet(100)
    val engine = GameSessionEngine(wallet)
    // The first purchase is finished before the second is made, so the exported engine holds a
    // closed session next to the active one.
    engine.finish(engine.purchase("buy-0", "com.example.game", "local", Tariff(10, 600L), 60L, 900L).id)
    val session = engine.purchase("buy-1", "com.example.game", "local", Tariff(10, 600L), durationSeconds, 1_000L)
    // Starts the second session, which becomes the current session in the saved state.
    engine.start(session.id, 1_010L)
    return PrototypePersistentState(wallet.exportState(), engine.exportState(), session.id, "com.example.game", 5_000L, true, remainderMillis, 42L)
}
