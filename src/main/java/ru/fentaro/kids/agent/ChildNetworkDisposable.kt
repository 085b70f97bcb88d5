/*
 * Ends a Compose disposable effect by unregistering its network callback from the connectivity
 * manager.
 */
package ru.fentaro.kids.agent

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class ChildNetworkDisposable(
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val connectivityManager: ConnectivityManager,
    private val callback: ChildNetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregisters only when registration succeeded; runCatching discards any failure so
        // disposal never throws.
        if (registered) {
            with(scope) {
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
        }
    }
}
