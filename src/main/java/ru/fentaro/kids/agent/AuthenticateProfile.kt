/*
 * Moves only the authentication call off the caller's thread, then reports the outcome through
 * callbacks and shared state back on the caller's dispatcher.
 */
package ru.fentaro.kids.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.integration.DevProfile

/**
 * Выполняет вход под выбранным DevProfile в фоновом потоке и сообщает результат.
 */
internal suspend fun authenticateProfile(
    authenticate: (DevProfile) -> UserProfile,
    profile: DevProfile,
    onProfileAuthenticated: (DevProfile) -> Unit,
    onAuthenticated: (UserProfile) -> Unit,
    error: MutableState<String?>,
    loadingProfileId: MutableState<String?>,
) {
    // withContext suspends until authenticate returns, so the callbacks and state writes below run
    // after it, outside the IO dispatcher.
    val result = withContext(Dispatchers.IO) {
        authenticateCatching(authenticate = authenticate, profile = profile)
    }
    result.onSuccess { userProfile ->
        onProfileAuthenticated(profile)
        onAuthenticated(userProfile)
    }
    // A failure with no message falls back to a fixed text.
    result.onFailure { exception ->
        error.value = exception.message ?: "Не удалось войти"
    }
    // Cleared after both success and failure.
    loadingProfileId.value = null
}
