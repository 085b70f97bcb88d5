/*
 * Persists one AdultPushReceipt in a private SharedPreferences file and reads it back, writing all
 * three fields in a single synchronous commit.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context

class AdultPushReceiptStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null unless all three keys are present, so a partial write never yields a receipt
     * with missing fields.
     */
    fun load(): AdultPushReceipt? {
        val serverUrl = preferences.getString(KEY_SERVER_URL, null) ?: return null
        val subscriptionId = preferences.getString(KEY_SUBSCRIPTION_ID, null) ?: return null
        val receiptToken = preferences.getString(KEY_RECEIPT_TOKEN, null) ?: return null
        return AdultPushReceipt(serverUrl, subscriptionId, receiptToken)
    }

    /**
     * commit() writes synchronously and reports whether the write succeeded.
     */
    fun save(receipt: AdultPushReceipt): Boolean =
        preferences.edit()
            .putString(KEY_SERVER_URL, receipt.serverUrl)
            .putString(KEY_SUBSCRIPTION_ID, receipt.subscriptionId)
            .putString(KEY_RECEIPT_TOKEN, receipt.receiptToken)
            .commit()

    /**
     * Wipes the whole preferences file, not just the three keys.
     */
    fun clear(): Boolean = preferences.edit().clear().commit()

    private companion object {
        const val PREFERENCES_NAME = "adult_push_receipt"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_SUBSCRIPTION_ID = "subscription_id"
        const val KEY_RECEIPT_TOKEN = "receipt_token"
    }
}
