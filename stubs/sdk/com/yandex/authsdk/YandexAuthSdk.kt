/*
 * Stand-in of the Yandex ID auth SDK (not served by any registry; written from the app's calls,
 * not the vendor's code). Its activity-result contract opens YandexConsentActivity, which asks the
 * person and answers with an access token for this phone's Yandex account (anna.yandex), issued by
 * StandInProvider; the server stand-in accepts only such tokens.
 */
package com.yandex.authsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import org.json.JSONObject
import stubs.sdk.StandInProvider

class YandexAuthOptions(val context: Context)

class YandexAuthLoginOptions

class YandexAuthToken(val value: String)

sealed interface YandexAuthResult {
    class Success(val token: YandexAuthToken) : YandexAuthResult

    data object Cancelled : YandexAuthResult
}

class YandexAuthSdk private constructor() {
    val contract = object : ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
        override fun createIntent(context: Context, input: YandexAuthLoginOptions) =
            Intent(context, YandexConsentActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): YandexAuthResult =
            intent?.getStringExtra(EXTRA_TOKEN)?.takeIf { resultCode == Activity.RESULT_OK }
                ?.let { token -> YandexAuthResult.Success(YandexAuthToken(token)) }
                ?: YandexAuthResult.Cancelled
    }

    companion object {
        internal const val EXTRA_TOKEN = "yandex_stand_in_token"

        fun create(options: YandexAuthOptions) = YandexAuthSdk()
    }
}

/** The consent screen: a dialog over a transparent activity, which returns the token when allowed. */
class YandexConsentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StandInProvider.consent(this, "Яндекс ID", LOGIN) { allowed ->
            if (allowed) {
                val token = StandInProvider.issue(JSONObject().put("service", "yandex").put("login", LOGIN))
                setResult(RESULT_OK, Intent().putExtra(YandexAuthSdk.EXTRA_TOKEN, token))
            }
            finish()
        }
    }

    private companion object {
        const val LOGIN = "anna.yandex"
    }
}
