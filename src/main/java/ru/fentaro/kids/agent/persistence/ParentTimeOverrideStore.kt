/*
 * Keeps the current parent-granted time override and a rolling eight-day history of overrides as
 * JSON in private SharedPreferences. Construction first runs a one-time wipe of older keys,
 * including any active entry. saveActive writes the active entry and inserts or replaces it in
 * history by id. Passing null instead cuts a started override off at the current moment before
 * removing it. active() reads the entry back and deletes it once it has expired, while
 * historyBetween answers overlap queries over the stored history.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import ru.fentaro.kids.agent.integration.ParentTimeOverride

class ParentTimeOverrideStore(
    context: Context,
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    init {
        migrateToServerVerifiedOverrides()
    }

    /**
     * Returns null when nothing is stored or the stored text is not JSON. An entry whose end is at
     * or before now is deleted. One that starts later than now is kept but not returned yet.
     * Example: startsAt 100, endsAt 200 gives the override at now 150 and deletes it at now 200.
     */
    @Synchronized
    fun active(nowEpochSeconds: Long = System.currentTimeMillis() / 1000): ParentTimeOverride? {
        val raw = preferences.getString(KEY_ACTIVE, null) ?: return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val override = parseOverride(json)
        if (override.endsAtEpochSeconds <= nowEpochSeconds) {
            preferences.edit().remove(KEY_ACTIVE).apply()
            return null
        }
        return override.takeIf { it.startsAtEpochSeconds <= nowEpochSeconds }
    }

    @Synchronized
    fun clear(): Boolean = preferences.edit().clear().commit()

    /**
     * Active entry and history are changed through one editor, and the synchronous commit result
     * is returned.
     */
    @Synchronized
    fun saveActive(override: ParentTimeOverride?): Boolean {
        val editor = preferences.edit()
        val nowEpochSeconds = System.currentTimeMillis() / 1000
        if (override == null) {
            // An already started override is cut off at the current moment and kept in history.
            val current = preferences.getString(KEY_ACTIVE, null)
                ?.let { raw -> runCatching { parseOverride(JSONObject(raw)) }.getOrNull() }
                ?.takeIf { it.startsAtEpochSeconds < nowEpochSeconds }
                ?.let { current ->
                    current.copy(
                        endsAtEpochSeconds = minOf(
                            current.endsAtEpochSeconds,
                            nowEpochSeconds,
                        ),
                    )
                }
                ?.takeIf { it.endsAtEpochSeconds > it.startsAtEpochSeconds }
            // Example: starts 100, ends 500, now 300 records 100..300 in history. An override that
            // has not started yet is removed without any history entry.
            if (current != null) {
                editor.putString(KEY_HISTORY, updatedHistory(current, nowEpochSeconds).toString())
            }
            editor.remove(KEY_ACTIVE)
        } else {
            editor.putString(KEY_ACTIVE, toJson(override).toString())
            // History is keyed by id, so saving the same override again replaces its earlier
            // record instead of duplicating it.
            editor.putString(KEY_HISTORY, updatedHistory(override, nowEpochSeconds).toString())
        }
        return editor.commit()
    }

    /**
     * The overlap test is strict. An item ending exactly at startEpochSeconds or starting exactly
     * at endEpochSeconds is excluded.
     */
    @Synchronized
    fun historyBetween(startEpochSeconds: Long, endEpochSeconds: Long): List<ParentTimeOverride> =
        historyItems().filter { item ->
            item.endsAtEpochSeconds > startEpochSeconds &&
                item.startsAtEpochSeconds < endEpochSeconds
        }

    @Synchronized
    fun lastCelebratedOverrideId(): String? =
        preferences.getString(KEY_LAST_CELEBRATED_OVERRIDE_ID, null)

    @Synchronized
    fun markCelebrated(overrideId: String): Boolean =
        preferences.edit().putString(KEY_LAST_CELEBRATED_OVERRIDE_ID, overrideId).commit()

    // Drops locally verified override data once; overrides are verified by the server now.
    private fun migrateToServerVerifiedOverrides() {
        // Because of this flag check, later constructions keep an active override saved after the
        // migration.
        if (preferences.getBoolean(KEY_SERVER_VERIFICATION_MIGRATED, false)) return
        preferences.edit()
            .remove(KEY_VERIFIERS)
            .remove(KEY_QUEUE)
            .remove(KEY_FAILED_ATTEMPTS)
            .remove(KEY_BLOCKED_UNTIL)
            .remove(KEY_ACTIVE)
            .putBoolean(KEY_SERVER_VERIFICATION_MIGRATED, true)
            .commit()
    }

    /**
     * getString and getLong throw on missing or mistyped fields. historyItems and the null branch
     * of saveActive wrap this call in runCatching to tolerate damaged entries.
     */
    private fun parseOverride(json: JSONObject): ParentTimeOverride =
        ParentTimeOverride(
            id = json.getString("id"),
            childId = json.getString("childId"),
            memberId = json.getString("memberId"),
            parentName = json.getString("parentName"),
            source = json.getString("source"),
            startsAtEpochSeconds = json.getLong("startsAt"),
            endsAtEpochSeconds = json.getLong("endsAt"),
        )

    private fun historyItems(): List<ParentTimeOverride> {
        val raw = preferences.getString(KEY_HISTORY, null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                // A non-object or unparsable element is skipped, so one bad record does not empty
                // the whole list.
                val item = array.optJSONObject(index)?.let {
                    runCatching { parseOverride(it) }.getOrNull()
                } ?: continue
                add(item)
            }
        }
    }

    private fun updatedHistory(
        active: ParentTimeOverride,
        nowEpochSeconds: Long,
    ): JSONArray {
        // Old items are pruned on every write. Example: now 1000000 minus 691200 gives a cutoff of
        // 308800, so items ending earlier are dropped.
        val cutoff = nowEpochSeconds - HISTORY_RETENTION_SECONDS
        // The given item is appended after filtering and everything is sorted by start, which
        // keeps stored history chronological.
        val items = (historyItems().filter { item ->
            item.endsAtEpochSeconds >= cutoff && item.id != active.id
        } + active).sortedBy { item -> item.startsAtEpochSeconds }
        return JSONArray().also { array ->
            items.forEach { array.put(toJson(it)) }
        }
    }

    private fun toJson(override: ParentTimeOverride): JSONObject =
        JSONObject()
            .put("id", override.id)
            .put("childId", override.childId)
            .put("memberId", override.memberId)
            .put("parentName", override.parentName)
            .put("source", override.source)
            .put("startsAt", override.startsAtEpochSeconds)
            .put("endsAt", override.endsAtEpochSeconds)

    private companion object {
        const val PREFERENCES_NAME = "parent_time_override"
        const val KEY_ACTIVE = "active_json"
        const val KEY_VERIFIERS = "verifiers_json"
        const val KEY_QUEUE = "queue_json"
        const val KEY_FAILED_ATTEMPTS = "failed_attempts"
        const val KEY_BLOCKED_UNTIL = "blocked_until"
        const val KEY_HISTORY = "history_json"
        const val KEY_LAST_CELEBRATED_OVERRIDE_ID = "last_celebrated_override_id"
        const val KEY_SERVER_VERIFICATION_MIGRATED = "server_verification_migrated"
        // Eight days in seconds, 691200.
        const val HISTORY_RETENTION_SECONDS = 8L * 24 * 60 * 60
    }
}
