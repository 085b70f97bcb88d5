/*
 * Stand-in of the VK ID SDK's sign-in request and answer types (not served by any registry;
 * written from the app's calls, not the vendor's code).
 */
package com.vk.id.auth

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail

/** A one-time code and the device id it was issued for, which the server exchanges with the verifier. */
class AuthCodeData(val code: String, val deviceId: String)

interface VKIDAuthCallback {
    fun onAuth(accessToken: AccessToken)

    fun onFail(fail: VKIDAuthFail)

    fun onAuthCode(data: AuthCodeData, isCompletion: Boolean)
}

class VKIDAuthParams private constructor(
    val codeChallenge: String,
    val state: String,
    val scopes: Set<String>,
) {
    class Builder {
        private var codeChallenge = ""
        private var state = ""
        private var scopes = emptySet<String>()

        fun setCodeChallenge(challenge: String) = apply { codeChallenge = challenge }

        fun setState(state: String) = apply { this.state = state }

        fun setScopes(scopes: Set<String>) = apply { this.scopes = scopes }

        /** The stand-in has no VK application to hand the sign-in to; it always asks itself. */
        fun setUseOAuthProviderIfPossible(use: Boolean) = apply {}

        fun build() = VKIDAuthParams(codeChallenge, state, scopes)
    }
}
