/*
 * Checks the typed PIN on the IO dispatcher. On success, it stores the returned session and
 * empties the PIN field. A failure leaves the session untouched and shows the exception message or
 * a fixed fallback. Submitting is reset either way.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun authenticateParentSettingsPin(
    controller: ParentTimeOverrideController,
    pin: MutableState<String>,
    accessSession: MutableState<ParentTimeAccessSession?>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    val result = runCatching {
        withContext(Dispatchers.IO) { controller.authenticate(readPin(pin)) }
    }
    if (result.isSuccess) {
        writeAccessSession(accessSession, result.getOrThrow())
        writePin(pin, "")
    }
    result.exceptionOrNull()?.let { failure ->
        writeError(
            error,
            failure.message ?: "Не удалось проверить PIN",
        )
    }
    writeSubmitting(submitting, false)
}
