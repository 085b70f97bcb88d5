/*
 * Connects two native identity SDKs to the app: a Compose helper keeps a Yandex ID SDK and its
 * activity-result launcher across recompositions, and a suspending function turns the VK ID
 * callback flow into a single coroutine result. For VK ID, one AtomicBoolean is shared by every
 * path, so only the first of these resumes the continuation: cancellation, a completing code, a
 * user cancel, or an error. finishWithError is the common failure path for SDK failures and for
 * exceptions thrown while starting authorization.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.LifecycleOwner
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

@Composable
fun rememberYandexIdLauncher(onResult: (YandexAuthResult) -> Unit): () -> Unit {
    val context = LocalContext.current
    val sdk =
        remember(context) {
            YandexAuthSdk.create(
                YandexAuthOptions(context),
            )
        }
    val launcher = rememberLauncherForActivityResult(sdk.contract, onResult)
    // Keyed on the launcher so callers get a stable lambda that starts login with default options.
    return remember(launcher) { { launcher.launch(YandexAuthLoginOptions()) } }
}

// Resumes with the authorization code, with null when the user cancels, or with an error otherwise.
suspend fun requestVkIdCode(
    context: Context,
    challenge: String,
    requestState: String,
    requestEmail: Boolean = false,
): AuthCodeData? = suspendCancellableCoroutine { continuation ->
    val completed = AtomicBoolean(false)
    // Setting the flag on cancellation stops any later SDK callback from resuming a continuation
    // that was already cancelled.
    continuation.invokeOnCancellation { completed.set(true) }
    try {
        VKID.init(context.applicationContext)
        // A plain application context has no lifecycle, so error throws here, and the catch below
        // turns that into the VK ID failure.
        val owner = context as? LifecycleOwner
            ?: error("VK ID requires an activity")
        VKID.instance.authorize(
            owner,
            object : VKIDAuthCallback {
                // An access token arriving instead of a code is treated as a failure, because this
                // function only ever returns AuthCodeData or null.
                override fun onAuth(accessToken: AccessToken) =
                    finishWithError(completed, continuation)


                override fun onFail(fail: VKIDAuthFail) {
                    if (fail is VKIDAuthFail.Canceled) {
                        if (completed.compareAndSet(false, true)) continuation.resume(null)
                    } else {
                        finishWithError(completed, continuation)
                    }
                }


                override fun onAuthCode(data: AuthCodeData, isCompletion: Boolean) {
                    // Code callbacks that are not the completion are ignored, so the caller
                    // resumes once, with the final data.
                    if (isCompletion && completed.compareAndSet(false, true))
                        continuation.resume(data)
                }
            },
            VKIDAuthParams.Builder()
                .setCodeChallenge(challenge)
                .setState(requestState)
                .setScopes(if (requestEmail) setOf("vkid.personal_info", "email") else setOf("vkid.personal_info"))
                .setUseOAuthProviderIfPossible(true)
                .build(),
        )
    } catch (_: RuntimeException) {
        // Runtime exceptions thrown synchronously while starting authorization reach the caller as
        // the same failure an SDK error produces.
        finishWithError(completed, continuation)
    }
}

private fun finishWithError(
    completed: AtomicBoolean,
    continuation: CancellableContinuation<AuthCodeData?>,
) {
    if (completed.compareAndSet(false, true))
        continuation.resumeWithException(IllegalStateException("Вход через VK ID не завершён"))
}
