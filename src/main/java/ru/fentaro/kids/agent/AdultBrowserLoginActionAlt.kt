/*
 * Holds the same four inputs as a function object and on each invoke passes them unchanged to
 * openAdultBrowserLogin to start the browser login.
 */
package ru.fentaro.kids.agent

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AdultBrowserLoginActionAlt(
    private val serverUrl: String,
    private val browserVerifier: MutableState<String?>,
    private val context: Context,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openAdultBrowserLogin(serverUrl, browserVerifier, context, error)
    }
}
