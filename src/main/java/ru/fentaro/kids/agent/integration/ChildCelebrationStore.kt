/*
 * Keeps a queue of pending celebration events for each child in private SharedPreferences, stored
 * as one JSON array string under a key built from the child id. enqueue reads the stored list,
 * appends the new events, drops duplicates by key, keeps the newest entries and writes the result
 * back synchronously. drain returns the stored list only after it has removed the entry. All three
 * methods run under one lock shared by every instance, so their read-modify-write steps cannot
 * interleave.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Локальная очередь детских анимаций, ожидающих показа, отдельно для каждого ребёнка.
 */
class ChildCelebrationStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * distinctBy keeps the first occurrence, so an event already queued wins over a new one with
     * the same key, and takeLast then drops the oldest. With 10 stored and 5 new distinct events,
     * 15 become 12. Empty input returns true without touching storage; otherwise the result is
     * commit's.
     */
    fun enqueue(childId: String, events: List<ChildCelebration>): Boolean = synchronized(lock) {
        if (events.isEmpty()) return true
        val merged = (load(childId) + events).distinctBy { it.key }
            .takeLast(MAX_PENDING_EVENTS)
        preferences.edit().putString(key(childId), encode(merged)).commit()
    }

    /**
     * If removal fails, the events are left stored for a later drain rather than being returned
     * twice.
     */
    fun drain(childId: String): List<ChildCelebration> = synchronized(lock) {
        val events = load(childId)
        if (events.isEmpty()) return emptyList()
        // События отдаются только если очередь удалось удалить из хранилища.
        if (preferences.edit().remove(key(childId)).commit()) events else emptyList()
    }

    fun clear(childId: String): Boolean = synchronized(lock) {
        preferences.edit().remove(key(childId)).commit()
    }

    /**
     * Malformed JSON or any item that fails to decode makes the whole stored list read as empty,
     * not partly decoded.
     */
    private fun load(childId: String): List<ChildCelebration> {
        val raw = preferences.getString(key(childId), null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index -> decode(array.getJSONObject(index)) }
        }.getOrDefault(emptyList())
    }

    /**
     * The type tags and field names written here must match what decode reads.
     */
    private fun encode(events: List<ChildCelebration>): String = JSONArray().apply {
        events.forEach { event ->
            put(
                when (event) {
                    is ChildCelebration.TaskAssigned -> JSONObject()
                        .put("type", "task")
                        .put("taskId", event.taskId)
                        .put("title", event.title)
                        .put("rewardStars", event.rewardStars)
                    is ChildCelebration.StarsAdded -> JSONObject()
                        .put("type", "stars")
                        .put("sourceId", event.sourceId)
                        .put("amount", event.amount)
                        .put("reason", event.reason)
                    is ChildCelebration.UnlimitedGranted -> JSONObject()
                        .put("type", "unlimited")
                        .put("overrideId", event.overrideId)
                        .put("parentName", event.parentName)
                        .put("endsAtEpochSeconds", event.endsAtEpochSeconds)
                }
            )
        }
    }.toString()

    /**
     * An unknown type throws, and load turns that into an empty list.
     */
    private fun decode(value: JSONObject): ChildCelebration = when (value.getString("type")) {
        "task" -> ChildCelebration.TaskAssigned(
            taskId = value.getString("taskId"),
            title = value.getString("title"),
            rewardStars = value.getInt("rewardStars"),
        )
        "stars" -> ChildCelebration.StarsAdded(
            sourceId = value.getString("sourceId"),
            amount = value.getInt("amount"),
            reason = value.getString("reason"),
        )
        "unlimited" -> ChildCelebration.UnlimitedGranted(
            overrideId = value.getString("overrideId"),
            parentName = value.getString("parentName"),
            endsAtEpochSeconds = value.getLong("endsAtEpochSeconds"),
        )
        else -> error("Неизвестный тип детской анимации")
    }

    /**
     * The child id goes into the key unchanged.
     */
    private fun key(childId: String): String = "pending_$childId"

    private companion object {
        const val PREFERENCES_NAME = "child_celebrations"
        /**
         * Applied after duplicates are removed, keeping the most recent events.
         */
        const val MAX_PENDING_EVENTS = 12
        val lock = Any()
    }
}
