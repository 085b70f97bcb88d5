/*
 * Turns a ChildDashboardSnapshot into one JSON string and back, using org.json, so the whole
 * dashboard can be kept as a single text value. encode builds a root JSONObject from private
 * toJson extensions, one for each nested type. decode reads the same keys back: required fields
 * use get* readers, and optional ones use isNull, opt* or the nullable helpers at the end. The
 * keys in the writers and readers must stay identical, because a renamed required key makes decode
 * throw JSONException.
 */
package ru.fentaro.kids.agent.integration

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object ChildDashboardSnapshotCodec {

    /**
     * Always writes every list key, and an empty list becomes []. wallet and childRequestSettings
     * are written as an explicit JSON null instead of being left out, so every key is present in
     * the output.
     */
    @Throws(JSONException::class)
    fun encode(snapshot: ChildDashboardSnapshot): String {
        val value = JSONObject()
        value.put("deviceId", snapshot.deviceId)
        value.put("childId", snapshot.childId)
        value.put("synchronizedAtEpochMillis", snapshot.synchronizedAtEpochMillis)
        value.put("tasks", JSONArray().apply {
            snapshot.tasks.forEach { task -> put(task.toJson()) }
        })
        value.put("calendarItems", JSONArray().apply {
            snapshot.calendarItems.forEach { item -> put(item.toJson()) }
        })
        // A null wallet becomes JSONObject.NULL, and decode maps that back to null through
        // isNull("wallet").
        value.put("wallet", snapshot.wallet?.toJson() ?: JSONObject.NULL)
        value.put("policies", JSONArray().apply {
            snapshot.policies.forEach { policy -> put(policy.toJson()) }
        })
        // moduleProfile is non-null, so it is always written as an object, and decode's fallback
        // to a default profile only applies to text that lacks this key.
        value.put("moduleProfile", snapshot.moduleProfile.toJson())
        value.put("childRequestSettings", snapshot.childRequestSettings?.toJson() ?: JSONObject.NULL)
        return value.toString()
    }

    /**
     * Throws JSONException on malformed text, on a missing required key or on a value of the wrong
     * type. ChildDashboardSnapshotStore.load catches any failure and treats it as no snapshot.
     */
    @Throws(JSONException::class)
    fun decode(encoded: String): ChildDashboardSnapshot {
        val value = JSONObject(encoded)
        // The three lists are required arrays. focusBlocked defaults to false when absent.
        // moduleProfile falls back to DeviceModuleProfile() when the key is missing or is not an
        // object. childRequestSettings becomes null in the same cases, because optJSONObject
        // yields null for JSON null.
        return ChildDashboardSnapshot(
            deviceId = value.getString("deviceId"),
            childId = value.getString("childId"),
            synchronizedAtEpochMillis = value.getLong("synchronizedAtEpochMillis"),
            tasks = value.getJSONArray("tasks").mapObjects { task ->
                DeviceTaskOccurrence(
                    id = task.getString("id"),
                    title = task.getString("title"),
                    dueDate = task.getString("dueDate"),
                    rewardStars = task.getInt("rewardStars"),
                    requiresApproval = task.getBoolean("requiresApproval"),
                    status = task.getString("status"),
                    rejectionComment = task.nullableString("rejectionComment"),
                )
            },
            calendarItems = value.getJSONArray("calendarItems").mapObjects { item ->
                DeviceScheduleItem(
                    id = item.getString("id"),
                    title = item.getString("title"),
                    description = item.nullableString("description"),
                    category = item.getString("category"),
                    mode = item.getString("mode"),
                    occurrenceDate = item.getString("occurrenceDate"),
                    allDay = item.getBoolean("allDay"),
                    startsAt = item.nullableString("startsAt"),
                    endsAt = item.nullableString("endsAt"),
                )
            },
            wallet = if (value.isNull("wallet")) null else value.getJSONObject("wallet").toWallet(),
            policies = value.getJSONArray("policies").mapObjects { policy ->
                DeviceApplicationPolicy(
                    id = policy.getString("id"),
                    deviceId = policy.getString("deviceId"),
                    applicationId = policy.getString("applicationId"),
                    displayName = policy.getString("displayName"),
                    mode = policy.getString("mode"),
                    tariffPoints = policy.nullableInt("tariffPoints"),
                    tariffUnitSeconds = policy.nullableInt("tariffUnitSeconds"),
                    focusBlocked = policy.optBoolean("focusBlocked", false),
                )
            },
            moduleProfile = value.optJSONObject("moduleProfile")
                ?.toModuleProfile()
                ?: DeviceModuleProfile(),
            childRequestSettings = value.optJSONObject("childRequestSettings")
                ?.toChildRequestSettings(),
        )
    }

    /**
     * Writes all four module flags; toModuleProfile reads them back by the same names.
     */
    private fun DeviceModuleProfile.toJson(): JSONObject =
        JSONObject().apply {
            put("calendarEnabled", calendarEnabled)
            put("tasksEnabled", tasksEnabled)
            put("rewardsEnabled", rewardsEnabled)
            put("screenTimeEnabled", screenTimeEnabled)
        }

    /**
     * A flag missing from the stored object reads as true, so a profile written without, say,
     * screenTimeEnabled decodes with that module switched on.
     */
    private fun JSONObject.toModuleProfile(): DeviceModuleProfile =
        DeviceModuleProfile(
            calendarEnabled = optBoolean("calendarEnabled", true),
            tasksEnabled = optBoolean("tasksEnabled", true),
            rewardsEnabled = optBoolean("rewardsEnabled", true),
            screenTimeEnabled = optBoolean("screenTimeEnabled", true),
        )

    private fun DeviceChildRequestSettings.toJson(): JSONObject =
        JSONObject().apply {
            put("enabled", enabled)
            put("starsEnabled", starsEnabled)
            put("tasksEnabled", tasksEnabled)
            put("timeEnabled", timeEnabled)
            put("otherEnabled", otherEnabled)
        }

    /**
     * As with the module profile, an absent flag defaults to true, so an empty object decodes with
     * every request type enabled.
     */
    private fun JSONObject.toChildRequestSettings(): DeviceChildRequestSettings =
        DeviceChildRequestSettings(
            enabled = optBoolean("enabled", true),
            starsEnabled = optBoolean("starsEnabled", true),
            tasksEnabled = optBoolean("tasksEnabled", true),
            timeEnabled = optBoolean("timeEnabled", true),
            otherEnabled = optBoolean("otherEnabled", true),
        )

    /**
     * rejectionComment goes through putNullable so that the key stays present as JSON null when
     * there is no comment.
     */
    private fun DeviceTaskOccurrence.toJson(): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("title", title)
            put("dueDate", dueDate)
            put("rewardStars", rewardStars)
            put("requiresApproval", requiresApproval)
            put("status", status)
            // org.json's put with a null value removes the key instead of storing null;
            // putNullable writes JSONObject.NULL instead.
            putNullable("rejectionComment", rejectionComment)
        }

    /**
     * description, startsAt and endsAt are the nullable fields; decode reads them with
     * nullableString, and every other field is required.
     */
    private fun DeviceScheduleItem.toJson(): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("title", title)
            putNullable("description", description)
            put("category", category)
            put("mode", mode)
            put("occurrenceDate", occurrenceDate)
            put("allDay", allDay)
            putNullable("startsAt", startsAt)
            putNullable("endsAt", endsAt)
        }

    /**
     * The count fields are written with put and are required on decode. The limit and remaining
     * values, along with the digitalTime details, may be null and are written as JSON null.
     */
    private fun DeviceWalletSnapshot.toJson(): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("balance", balance)
            put("reserved", reserved)
            put("available", available)
            putNullable("dailySpendLimit", dailySpendLimit)
            put("spentToday", spentToday)
            putNullable("remainingSpendToday", remainingSpendToday)
            putNullable("dailyEntertainmentLimitSeconds", dailyEntertainmentLimitSeconds)
            put("usedEntertainmentSecondsToday", usedEntertainmentSecondsToday)
            put("reservedEntertainmentSecondsToday", reservedEntertainmentSecondsToday)
            putNullable("remainingEntertainmentSecondsToday", remainingEntertainmentSecondsToday)
            put("timezone", timezone)
            put("digitalTimeBlocked", digitalTimeBlocked)
            putNullable("digitalTimeBlockedUntil", digitalTimeBlockedUntil)
            putNullable("digitalTimeMode", digitalTimeMode)
            putNullable("digitalTimeReason", digitalTimeReason)
        }

    /**
     * timezone falls back to "Europe/Moscow" and digitalTimeBlocked to false only when the key is
     * absent. Every getInt field throws if it is missing, which fails the whole decode.
     */
    private fun JSONObject.toWallet(): DeviceWalletSnapshot =
        DeviceWalletSnapshot(
            id = getString("id"),
            balance = getInt("balance"),
            reserved = getInt("reserved"),
            available = getInt("available"),
            dailySpendLimit = nullableInt("dailySpendLimit"),
            spentToday = getInt("spentToday"),
            remainingSpendToday = nullableInt("remainingSpendToday"),
            dailyEntertainmentLimitSeconds = nullableInt("dailyEntertainmentLimitSeconds"),
            usedEntertainmentSecondsToday = getInt("usedEntertainmentSecondsToday"),
            reservedEntertainmentSecondsToday = getInt("reservedEntertainmentSecondsToday"),
            remainingEntertainmentSecondsToday = nullableInt("remainingEntertainmentSecondsToday"),
            timezone = optString("timezone", "Europe/Moscow"),
            digitalTimeBlocked = optBoolean("digitalTimeBlocked", false),
            digitalTimeBlockedUntil = nullableString("digitalTimeBlockedUntil"),
            digitalTimeMode = nullableString("digitalTimeMode"),
            digitalTimeReason = nullableString("digitalTimeReason"),
        )

    /**
     * tariffPoints and tariffUnitSeconds are nullable. focusBlocked is always written, although
     * decode also tolerates its absence.
     */
    private fun DeviceApplicationPolicy.toJson(): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("deviceId", deviceId)
            put("applicationId", applicationId)
            put("displayName", displayName)
            put("mode", mode)
            putNullable("tariffPoints", tariffPoints)
            putNullable("tariffUnitSeconds", tariffUnitSeconds)
            put("focusBlocked", focusBlocked)
        }

    /**
     * Keeps array order and returns an empty list for []. getJSONObject throws if any element is
     * not an object, so one bad entry aborts the decode.
     */
    private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
        buildList {
            for (index in 0 until length()) {
                add(transform(getJSONObject(index)))
            }
        }

    /**
     * Yields null both when the key is absent and when it holds JSON null, because isNull is true
     * in either case.
     */
    private fun JSONObject.nullableString(name: String): String? =
        if (isNull(name)) null else getString(name)

    /**
     * Same null rule as nullableString; a present value that cannot be read as an int makes getInt
     * throw.
     */
    private fun JSONObject.nullableInt(name: String): Int? =
        if (isNull(name)) null else getInt(name)

    private fun JSONObject.putNullable(name: String, value: Any?) {
        put(name, value ?: JSONObject.NULL)
    }
}
