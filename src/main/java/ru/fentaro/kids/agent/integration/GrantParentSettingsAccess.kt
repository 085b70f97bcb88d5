/*
 * Requests a grant for an already authenticated parent session and reflects the outcome in dialog
 * state. The controller call runs on the IO dispatcher. On success, the result reaches onGranted
 * before the dialog is closed. On failure, the session is cleared and an error is shown. The
 * submitting flag is lowered in both cases.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun grantParentSettingsAccess(
    controller: ParentTimeOverrideController,
    session: ParentTimeAccessSession,
    durationMinutes: MutableIntState,
    onGranted: (ParentTimeGrantResult) -> Unit,
    dialogOpen: MutableState<Boolean>,
    confirmExit: MutableState<Boolean>,
    pin: MutableState<String>,
    accessSession: MutableState<ParentTimeAccessSession?>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    val result = runCatching {
        // The duration is read from its state holder only once this block starts, not when the
        // function was called.
        withContext(Dispatchers.IO) { controller.grant(session, readDurationMinutes(durationMinutes)) }
    }
    if (result.isSuccess) {
        onGranted(result.getOrThrow())
        closeParentSettings(dialogOpen, confirmExit, pin, accessSession, error)
    }
    result.exceptionOrNull()?.let { failure ->
        // A failed grant drops the authorized session so the PIN has to be entered again
        writeAccessSession(accessSession, null)
        // A failure without a message falls back to a fixed text.
        writeError(
            error,
            failure.message ?: "Не удалось включить безлимит",
        )
    }
    writeSubmitting(submitting, false)
}
