/*
 * Stand-in of the VK ID SDK's entry point (not served by any registry; written from the app's
 * calls, not the vendor's code). authorize asks the person over the given activity, then hands
 * back a one-time code for this phone's VK account (id1001) that StandInProvider issues with the
 * request's PKCE challenge and state and the device id; the server stand-in checks the code
 * against the verifier, state and device id the app sends with it.
 */
package com.vk.id

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import java.util.UUID
import org.json.JSONObject
import stubs.sdk.StandInProvider

class VKID private constructor(private val deviceId: String) {
    fun authorize(lifecycleOwner: LifecycleOwner, callback: VKIDAuthCallback, params: VKIDAuthParams) {
        val activity = lifecycleOwner as? Activity ?: error("VK ID показывает согласие поверх активности")
        StandInProvider.consent(activity, "VK ID", "id$USER_ID") { allowed ->
            if (!allowed) {
                callback.onFail(VKIDAuthFail.Canceled)
            } else {
                val code = StandInProvider.issue(
                    JSONObject().put("service", "vk").put("user", USER_ID).put("scopes", params.scopes.sorted())
                        .put("challenge", params.codeChallenge).put("state", params.state).put("device_id", deviceId),
                )
                callback.onAuthCode(AuthCodeData(code, deviceId), isCompletion = true)
            }
        }
    }

    companion object {
        private const val USER_ID = "1001"
        private var initialized: VKID? = null

        val instance: VKID get() = checkNotNull(initialized) { "VK ID не подготовлен" }

        /** Keeps this phone's VK ID device id, made once and stored. */
        fun init(context: Context) {
            val preferences = context.getSharedPreferences("vkid_stand_in", Context.MODE_PRIVATE)
            val deviceId = preferences.getString("device_id", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_id", it).commit() }
            initialized = VKID(deviceId)
        }
    }
}

/** Why a VK ID sign-in ended without a code. */
sealed class VKIDAuthFail {
    data object Canceled : VKIDAuthFail()
}

/** An access token, the answer of the flow without a code challenge, which the app does not ask for. */
class AccessToken(val token: String)
