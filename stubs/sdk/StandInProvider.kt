/*
 * Stand-in of the sign-in services' side (not the app's code), shared by the VK ID and Yandex ID
 * SDK stand-ins beside it and by the server stand-in, which checks what they issue. A code or
 * token is its claims as base64url JSON, a dot, and the hex SHA-256 of "sdk-stand-in." followed by
 * that JSON text: only what passes that check is accepted. The person's consent is a plain dialog
 * on this phone; nothing goes over the network.
 */
package stubs.sdk

import android.app.Activity
import android.app.AlertDialog
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

object StandInProvider {
    private const val KEY = "sdk-stand-in"

    fun issue(claims: JSONObject): String {
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray(Charsets.UTF_8))
        return "$body.${mac(body)}"
    }

    /** The claims of a code or token this rule issued, or null for any other text. */
    fun verify(token: String): JSONObject? {
        val body = token.substringBefore('.')
        if (token.substringAfter('.', "") != mac(body)) return null
        return runCatching { JSONObject(String(Base64.getUrlDecoder().decode(body), Charsets.UTF_8)) }.getOrNull()
    }

    /** Asks whether [service] may sign the app in with [account]; a dismissed dialog is a refusal. */
    fun consent(activity: Activity, service: String, account: String, onAnswer: (Boolean) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(service)
            .setMessage("Войти в приложение с аккаунтом $account?")
            .setPositiveButton("Разрешить") { _, _ -> onAnswer(true) }
            .setNegativeButton("Отмена") { _, _ -> onAnswer(false) }
            .setOnCancelListener { onAnswer(false) }
            .show()
    }

    private fun mac(body: String): String =
        MessageDigest.getInstance("SHA-256").digest("$KEY.$body".toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
}
