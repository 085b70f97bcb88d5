/*
 * Serves as a no-argument click handler for one DevProfile. It marks that profile as loading,
 * clears the previous error and launches authenticateProfile. Later, authenticateProfile sets the
 * error on failure and resets the loading id.
 */
package ru.fentaro.kids.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.fentaro.kids.agent.integration.DevProfile

internal class DevProfileClickAction(
    private val profile: DevProfile,
    private val scope: CoroutineScope,
    private val loadingProfileId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val authenticate: (DevProfile) -> UserProfile,
    private val onProfileAuthenticated: (DevProfile) -> Unit,
    private val onAuthenticated: (UserProfile) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Set synchronously, before the coroutine starts, so the state changes as soon as invoke
        // runs.
        loadingProfileId.value = profile.id
        error.value = null
        // launch returns immediately, so invoke never waits. Each call starts a separate
        // authentication in scope.
        scope.launch {
            authenticateProfile(
                authenticate = authenticate,
                profile = profile,
                onProfileAuthenticated = onProfileAuthenticated,
                onAuthenticated = onAuthenticated,
                error = error,
                loadingProfileId = loadingProfileId,
            )
        }
    }
}
