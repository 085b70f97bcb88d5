/*
 * Converts a device application policy snapshot to and from a JSON string holding a
 * synchronization timestamp and an array of per-application rules. Decoding throws on missing
 * fields, on blank ids or names and on unknown modes, so callers must catch failures.
 */
package ru.fentaro.kids.agent.persistence

import org.json.JSONArray
import org.json.JSONObject
import ru.fentaro.kids.domain.ApplicationAccessMode

internal object DeviceApplicationPolicyCodec {
    fun encode(snapshot: DeviceApplicationPolicySnapshot): String = JSONObject().run {
        put("synchronizedAtEpochMillis", snapshot.synchronizedAtEpochMillis)
        put(
            "rules",
            JSONArray().apply {
                snapshot.rules.forEach { rule ->
                    put(
                        JSONObject().apply {
                            put("applicationId", rule.applicationId)
                            put("displayName", rule.displayName)
                            // The mode is stored by enum name, so renaming an
                            // ApplicationAccessMode constant breaks decoding of policies that are
                            // already stored.
                            put("mode", rule.mode.name)
                            put("focusBlocked", rule.focusBlocked)
                        },
                    )
                }
            },
        )
    }.toString()

    fun decode(encoded: String): DeviceApplicationPolicySnapshot {
        val json = JSONObject(encoded)
        val rules = json.getJSONArray("rules")
        val synchronizedAtEpochMillis = json.getLong("synchronizedAtEpochMillis")
        val parsed = List(rules.length()) { index ->
            val item = rules.getJSONObject(index)
            val applicationId = item.getString("applicationId")
            val displayName = item.getString("displayName")
            // Throws IllegalArgumentException when either string is blank.
            require(applicationId.isNotBlank() && displayName.isNotBlank())
            CachedApplicationAccessRule(
                applicationId = applicationId,
                displayName = displayName,
                mode = ApplicationAccessMode.valueOf(item.getString("mode")),
                focusBlocked = item.optBoolean("focusBlocked", false),
            )
        }
        return DeviceApplicationPolicySnapshot(parsed, synchronizedAtEpochMillis)
    }
}
