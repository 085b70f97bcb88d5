/*
 * Saves freshly authenticated tokens on the IO dispatcher and publishes them to screen state only
 * after that. On success the tokens become active and any earlier error is cleared. On failure the
 * tokens state is left unchanged and a fixed error text is shown.
 */
package ru.fentaro.kids.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.persistence.AdultSessionStore

internal suspend fun persistAuthenticatedTokens(
    adultSessionStore: AdultSessionStore,
    serverUrl: String,
    authenticatedTokens: AdultAuthTokens,
    tokens: MutableState<AdultAuthTokens?>,
    restorationError: MutableState<String?>,
) {
    val persisted = withContext(Dispatchers.IO) {
        saveAuthenticatedSession(
            adultSessionStore = adultSessionStore,
            serverUrl = serverUrl,
            authenticatedTokens = authenticatedTokens,
        )
    }
    if (persisted) {
        tokens.value = authenticatedTokens
        restorationError.value = null
    } else {
        restorationError.value = "Не удалось сохранить защищённую взрослую сессию"
    }
}
