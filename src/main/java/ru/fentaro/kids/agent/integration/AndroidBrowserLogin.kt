/*
 * Builds a PKCE-style pair: create draws 32 random bytes and encodes them as the verifier, and
 * challenge hashes that verifier with SHA-256 on every read.
 */
package ru.fentaro.kids.agent.integration

import java.security.MessageDigest
import java.security.SecureRandom

class AndroidBrowserLogin private constructor(val verifier: String) {
    companion object {
        fun create(): AndroidBrowserLogin {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return AndroidBrowserLogin(encode(bytes))
        }
    }

    val challenge: String
        get() {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII))
            return encode(digest)
        }
}
