/*
 * Hosts the Compose UI, which shows a loading screen until bootstrap state loads on an IO
 * coroutine and then passes pending deep-link values to FentaRoKidsApp. Intents received at
 * creation and through onNewIntent are parsed into three observable fields. The UI clears each
 * field through its consume callback, so it acts on each value once. Only the parent-notification
 * URL is kept across recreation, through the saved-instance bundle.
 */
package ru.fentaro.kids.agent

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.integration.ApplicationActivitySyncScheduler
import ru.fentaro.kids.agent.integration.ParentNotificationLaunchRelay
import ru.fentaro.kids.agent.integration.androidBrowserLoginCode

class MainActivity : ComponentActivity() {
    /**
     * Raised on every resume, from 0 to 1 on the first, so FentaRoKidsApp gets a new value it can
     * react to.
     */
    private var refreshVersion by mutableIntStateOf(0)
    private var parentNotificationUrl by mutableStateOf<String?>(null)
    private var invitationToken by mutableStateOf<String?>(null)
    private var androidBrowserCode by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_FentaRoKids)
        super.onCreate(savedInstanceState)
        // Restored before handleIntent runs, so a new notification intent can overwrite it, and it
        // is null when there is no saved state.
        parentNotificationUrl = savedInstanceState?.getString(PENDING_PARENT_NOTIFICATION_URL_KEY)
        handleIntent(intent)
        ApplicationActivitySyncScheduler.ensureScheduled(applicationContext)
        ApplicationActivitySyncScheduler.runSoon(applicationContext)

        // Held as Compose state so that setContent recomposes when the coroutine assigns the
        // loaded value.
        val bootstrapState = mutableStateOf<AppBootstrapState?>(null)

        setContent {
            // While the value is still null, the elvis branch shows AppLoadingScreen.
            bootstrapState.value?.let { loadedState ->
                FentaRoKidsApp(
                    bootstrapState = loadedState,
                    refreshVersion = refreshVersion,
                    parentNotificationUrl = parentNotificationUrl,
                    onConsumeParentNotification = { parentNotificationUrl = null },
                    invitationToken = invitationToken,
                    onConsumeInvitation = {
                        invitationToken = null
                        intent.data = null
                    },
                    androidBrowserCode = androidBrowserCode,
                    onConsumeAndroidBrowserCode = { androidBrowserCode = null },
                )
            } ?: AppLoadingScreen()
        }

        // The load runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            bootstrapState.value = withContext(Dispatchers.IO) {
                loadAppBootstrapState(applicationContext)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PENDING_PARENT_NOTIFICATION_URL_KEY, parentNotificationUrl)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent makes onConsumeInvitation clear data on the latest intent
        // rather than the first one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        refreshVersion += 1
    }

    private fun handleIntent(source: Intent) {
        if (source.action == "ru.fentaro.kids.agent.action.OPEN_PARENT_NOTIFICATION") {
            // The relay is read only for this action, and a null result leaves any earlier URL in
            // place.
            ParentNotificationLaunchRelay.consume()?.let { url ->
                parentNotificationUrl = url
            }
        }
        androidBrowserLoginCode(source.dataString, APP_HOST)?.let { code ->
            androidBrowserCode = code
            // After the data is cleared, the invitation parser below receives a null dataString
            // for this intent.
            source.data = null
        }
        familyInvitationToken(source.dataString, APP_HOST)?.let { token ->
            invitationToken = token
        }
    }

    private companion object {
        const val PENDING_PARENT_NOTIFICATION_URL_KEY = "pendingParentNotification"
        // Host whose deep links carry browser login codes and family invitations
        const val APP_HOST = "app.family-agent.example"
    }
}
