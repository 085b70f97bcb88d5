/*
 * Caches one snapshot as a single JSON string in private shared preferences: the weekly digital
 * time schedule, its timezone, the sync time and dated event restrictions. save always writes the
 * whole snapshot, replacing the previous one, and load rebuilds it; clear removes it, so load
 * returns null again. Days are keyed by the strings "1" to "7", and both methods walk exactly that
 * range.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import ru.fentaro.kids.domain.DigitalTimeBlockInterval
import ru.fentaro.kids.domain.DigitalTimeEventRestriction

/**
 * Persists the last synchronized digital time schedule and event restrictions.
 */
class DigitalTimeAvailabilityStore(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(): CachedDigitalTimeSchedule? {
        val encoded = preferences.getString(KEY_SNAPSHOT, null) ?: return null
        // Any parse problem, such as a missing field or a bad timestamp, makes load return null,
        // the same result as having nothing stored.
        return runCatching {
            val root = JSONObject(encoded)
            val schedule = root.getJSONObject("schedule")
            CachedDigitalTimeSchedule(
                timezone = root.getString("timezone"),
                schedule = (1..7).associate { day ->
                    val key = day.toString()
                    val blocks = schedule.optJSONArray(key) ?: JSONArray()
                    key to buildList {
                        repeat(blocks.length()) { index ->
                            val block = blocks.getJSONObject(index)
                            add(
                                DigitalTimeBlockInterval(
                                    start = block.getString("start"),
                                    end = block.getString("end"),
                                ),
                            )
                        }
                    }
                },
                synchronizedAtEpochMillis = root.getLong("synchronizedAtEpochMillis"),
                eventRestrictions = (root.optJSONArray("eventRestrictions") ?: JSONArray())
                    .let { restrictions ->
                        buildList {
                            repeat(restrictions.length()) { index ->
                                val restriction = restrictions.getJSONObject(index)
                                add(
                                    DigitalTimeEventRestriction(
                                        id = restriction.getString("id"),
                                        title = restriction.getString("title"),
                                        mode = restriction.getString("mode"),
                                        startsAt = Instant.parse(restriction.getString("startsAt")),
                                        endsAt = Instant.parse(restriction.getString("endsAt")),
                                    )
                                )
                            }
                        }
                    },
            )
        }.getOrNull()
    }

    fun save(
        timezone: String,
        schedule: Map<String, List<DigitalTimeBlockInterval>>,
        eventRestrictions: List<DigitalTimeEventRestriction> = emptyList(),
        synchronizedAtEpochMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        val root = JSONObject()
            .put("timezone", timezone)
            .put("synchronizedAtEpochMillis", synchronizedAtEpochMillis)
        val weekly = JSONObject()
        (1..7).forEach { day ->
            val blocks = JSONArray()
            // Only keys "1" to "7" are written, and any other key in the map is dropped. A missing
            // day is stored as an empty array; for example, a map holding just "3" saves seven
            // arrays, six of them empty.
            schedule[day.toString()].orEmpty().forEach { block ->
                blocks.put(
                    JSONObject()
                        .put("start", block.start)
                        .put("end", block.end),
                )
            }
            weekly.put(day.toString(), blocks)
        }
        root.put("schedule", weekly)
        val events = JSONArray()
        eventRestrictions.forEach { restriction ->
            events.put(
                JSONObject()
                    .put("id", restriction.id)
                    .put("title", restriction.title)
                    .put("mode", restriction.mode)
                    .put("startsAt", restriction.startsAt.toString())
                    .put("endsAt", restriction.endsAt.toString()),
            )
        }
        root.put("eventRestrictions", events)
        // commit writes synchronously and its result is returned, so false means the snapshot was
        // not stored.
        return preferences.edit()
            .putString(KEY_SNAPSHOT, root.toString())
            .commit()
    }

    fun clear(): Boolean = preferences.edit().remove(KEY_SNAPSHOT).commit()

    private companion object {
        const val PREFERENCES_NAME = "digital_time_availability"
        const val KEY_SNAPSHOT = "snapshot_json"
    }
}
