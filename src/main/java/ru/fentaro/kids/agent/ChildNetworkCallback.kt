/*
 * Mirrors network connectivity into a shared Compose state flag, re-reading validated-network
 * status on every network event.
 */
package ru.fentaro.kids.agent

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChildNetworkCallback(
    private val scope: CoroutineScope,
    private val connectivityManager: ConnectivityManager?,
    private val available: MutableState<Boolean>,
) : ConnectivityManager.NetworkCallback() {
    /**
     * The network argument of each event is ignored; the flag gets the manager's overall answer,
     * written in a coroutine in the given scope rather than on the callback thread.
     */
    private fun publish() {
        scope.launch {
            available.value = connectivityManager!!.hasValidatedNetwork()
        }
    }

    override fun onAvailable(network: Network) {
        publish()
    }

    override fun onLost(network: Network) {
        publish()
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        publish()
    }
}
