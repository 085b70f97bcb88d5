/*
 * Host stand-in (not the app's code): a validated internet connection. A device on Wi-Fi reports
 * its active network with the INTERNET and VALIDATED capabilities; Robolectric's active network
 * has none, so every "online" check of the app would read offline. The tests and the start call
 * install() on the freshly created host; the app's code never does.
 */
package stubs.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object ValidatedNetwork {
    fun install(context: Context) {
        val connectivity = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }
}
