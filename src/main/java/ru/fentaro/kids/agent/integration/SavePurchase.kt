/*
 * Saves or deletes through a callback. A failure is shown as a message in the error state, and the
 * saving flag is always cleared at the end.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun savePurchase(
    onSave: suspend (String?) -> Unit,
    deleting: MutableState<Boolean>,
    title: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        try {
            val trimmed = if (deleting.value) null else title.value.trim()
            onSave(trimmed)
        } catch (e: CancellationException) {
            // Rethrown, so cancelling the coroutine is not shown to the child as a failed save.
            throw e
        } catch (e: Exception) {
            error.value = "Не удалось сохранить изменение. Попробуй ещё раз."
        }
    } finally {
        saving.value = false
    }
}
