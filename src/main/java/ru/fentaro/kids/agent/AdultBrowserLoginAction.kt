/*
 * Wraps the browser-login start as a no-argument function object that, on each invoke, forwards
 * its captured server URL and Compose states to openAdultBrowserLogin.
 */
package ru.fentaro.kids.agent

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AdultBrowserLoginAction(
    private val serverUrl: String,
    private val browserVerifier: MutableState<String?>,
    private val context: Context,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openAdultBrowserLogin(serverUrl, browserVerifier, context, error)
    }
}
