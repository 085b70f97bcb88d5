/*
 * Tracks whether a validated internet connection exists and asks for a reconnect when one returns
 * or a failed start can be retried. Callbacks only publish a value, and publish updates the shared
 * Compose states inside the given scope.
 */
package ru.fentaro.kids.agent

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NetworkCallbackHandler(
    private val scope: CoroutineScope,
    private val networkAvailable: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val reconnectVersion: MutableState<Int>,
    private val connectivityManager: ConnectivityManager
) : ConnectivityManager.NetworkCallback() {

    private fun publish(available: Boolean) {
        scope.launch {
            // Both flags are read before networkAvailable is overwritten, for example with false
            // stored and available true, shouldRetry is true and the version goes from 5 to 6.
            val shouldRetry = available && !networkAvailable.value
            val shouldRetryFailedStart = available && error.value != null
            networkAvailable.value = available
            // Reconnect when the network comes back or a previous start failed
            if (shouldRetry || shouldRetryFailedStart) reconnectVersion.value = reconnectVersion.value + 1
        }
    }

    override fun onAvailable(network: Network) {
        // The state is checked again through the manager instead of using the network passed in.
        publish(connectivityManager.hasValidatedNetwork())
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        publish(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    }

    override fun onLost(network: Network) {
        // A lost network is not taken to mean offline, because the manager is asked again.
        publish(connectivityManager.hasValidatedNetwork())
    }
}

/** Whether the active network reaches the internet, as the system has validated it. */
internal fun ConnectivityManager.hasValidatedNetwork(): Boolean =
    getNetworkCapabilities(activeNetwork)?.let { capabilities ->
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } == true
