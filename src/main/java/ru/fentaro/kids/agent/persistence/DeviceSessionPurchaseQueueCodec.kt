/*
 * Converts the offline list of queued session purchases to and from a JSON array string, one
 * object per purchase with fixed field names. encode and decode must keep those names in step, and
 * decode accepts everything encode writes.
 */
package ru.fentaro.kids.agent.persistence

import org.json.JSONArray
import org.json.JSONObject
import ru.fentaro.kids.agent.integration.QueuedSessionPurchase

internal object DeviceSessionPurchaseQueueCodec {

    fun encode(purchases: List<QueuedSessionPurchase>): String = JSONArray().apply {
        purchases.forEach { purchase ->
            put(
                JSONObject().apply {
                    put("applicationId", purchase.applicationId)
                    put("durationSeconds", purchase.durationSeconds)
                    put("operationId", purchase.operationId)
                    put("createdAtEpochMillis", purchase.createdAtEpochMillis)
                    put("attemptCount", purchase.attemptCount)
                    // A null error is written as JSON null so the key is always present; decode
                    // reads both JSON null and a missing key back as null.
                    put("lastError", purchase.lastError ?: JSONObject.NULL)
                },
            )
        }
    }.toString()

    fun decode(encoded: String): List<QueuedSessionPurchase> {
        val array = JSONArray(encoded)
        return buildList {
            repeat(array.length()) { index ->
                val obj = array.getJSONObject(index)
                add(
                    QueuedSessionPurchase(
                        applicationId = obj.getString("applicationId"),
                        durationSeconds = obj.getInt("durationSeconds"),
                        operationId = obj.getString("operationId"),
                        createdAtEpochMillis = obj.getLong("createdAtEpochMillis"),
                        attemptCount = obj.optInt("attemptCount", 0),
                        lastError = if (obj.isNull("lastError")) null else obj.getString("lastError"),
                    ),
                )
            }
        }
    }
}
