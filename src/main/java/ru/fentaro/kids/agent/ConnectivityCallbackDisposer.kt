/*
 * Removes the network callback when the Compose disposable effect ends.
 */
package ru.fentaro.kids.agent

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

class ConnectivityCallbackDisposer(
    private val connectivityManager: ConnectivityManager,
    private val callback: NetworkCallbackHandler
) : DisposableEffectResult {
    override fun dispose() {
        // unregisterNetworkCallback throws when the callback is not registered, so a repeated or
        // early dispose is ignored.
        runCatching {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }
}
