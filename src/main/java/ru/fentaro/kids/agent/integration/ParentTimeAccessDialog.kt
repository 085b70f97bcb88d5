/*
 * Shows a text button that opens a dialog flow for unlocking timed access. Remembered state
 * decides what is drawn, checked in this order: the exit-confirmation dialog, then nothing if
 * settings are closed, then a six-digit PIN step while no session exists, and otherwise the grant
 * step. The PIN step calls ParentTimeOverrideController.authenticate to get a session. That
 * session and the chosen minutes then go to grant; both run on IO, since the grant calls the
 * server. Outcomes reach the caller only through onGranted or onExitChildProfile, and isLoading
 * blocks buttons and dismissal while a request runs. The state helpers at the end serve the
 * dialog's second set of helpers (authenticateParentSettingsPin, grantParentSettingsAccess,
 * CloseParentSettingsAction), which work on the same state as holders.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composable entry point; onGranted receives the ParentTimeGrantResult from a successful grant,
 * and onExitChildProfile is invoked after the exit confirmation is accepted.
 */
@Composable
fun ParentSettingsAccessButton(
    onGranted: (ParentTimeGrantResult) -> Unit,
    onExitChildProfile: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on context, so the controller is rebuilt only when the composition's context changes,
    // not on every recomposition.
    val controller = remember(context) { ParentTimeOverrideController(context) }
    // Requests launched from this scope are tied to the composition and are cancelled if this
    // composable leaves it.
    val scope = rememberCoroutineScope()

    var showSettingsDialog by remember { mutableStateOf(false) }
    var showExitConfirmation by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    // A null session keeps the PIN step on screen; a non-null one switches the same dialog slot to
    // the grant step.
    var session by remember { mutableStateOf<ParentTimeAccessSession?>(null) }
    // Defaults to 30, one of the chip values, so a chip is already selected on first display.
    var durationMinutes by remember { mutableIntStateOf(30) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Resets the dialog flags, typed PIN, session and error, but leaves durationMinutes and
    // isLoading alone, so the last chosen duration survives reopening.
    fun closeDialogs() {
        showSettingsDialog = false
        showExitConfirmation = false
        pin = ""
        session = null
        error = null
    }

    // Clearing state before opening means every opening starts at the PIN step, even if an earlier
    // session was left behind.
    TextButton(
        onClick = {
            closeDialogs()
            showSettingsDialog = true
        },
        modifier = modifier
    ) {
        // White at 0.9 alpha lets the background show through by a tenth.
        Text(
            text = "Настройки для взрослых",
            color = Color.White.copy(alpha = 0.9f),
            fontWeight = FontWeight.Bold,
        )
    }

    // Confirmation before leaving the child profile
    if (showExitConfirmation) {
        // Asks only for confirmation; accepting clears all dialog state first and then hands
        // control to onExitChildProfile.
        AlertDialog(
            onDismissRequest = { if (!isLoading) showExitConfirmation = false },
            title = { Text("Выйти из профиля ребёнка?") },
            text = { Text("Подключение ребёнка будет удалено только с этого телефона.") },
            confirmButton = {
                Button(
                    enabled = !isLoading,
                    onClick = {
                        closeDialogs()
                        onExitChildProfile()
                    }
                ) { Text("Выйти из профиля ребёнка") }
            },
            dismissButton = {
                TextButton(
                    enabled = !isLoading,
                    onClick = { showExitConfirmation = false }
                ) { Text("Отмена") }
            }
        )
        // Returning here hides the settings dialog while the confirmation is up; cancelling it
        // returns to settings because showSettingsDialog is still true.
        return
    }

    // Nothing beyond the button is drawn until the button sets this flag.
    if (!showSettingsDialog) return

    // Copying to a local val gives a smart-cast non-null value that the grant coroutine captures,
    // unaffected by later changes to session.
    val unlockedSession = session
    if (unlockedSession == null) {
        AlertDialog(
            onDismissRequest = { if (!isLoading) closeDialogs() },
            title = { Text("Настройки для родителей") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Введите свой шестизначный PIN. Он понадобится при каждом открытии настроек.")
                    // Input is sanitised on every change: typing "12a34567" keeps only digits,
                    // "1234567", then truncates to "123456"; any shown error is cleared as the
                    // user edits.
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { value ->
                            pin = value.filter { it.isDigit() }.take(6)
                            error = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("PIN") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                    // The error text stays until the next edit or retry resets it.
                    error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = pin.length == 6 && !isLoading,
                    onClick = {
                        isLoading = true
                        error = null
                        scope.launch {
                            // Success stores the session, which recomposes into the grant step,
                            // and also wipes the PIN from memory, while failure shows the
                            // exception message or a fallback text.
                            val result = runCatching { withContext(Dispatchers.IO) { controller.authenticate(pin) } }
                            result.fold(
                                onSuccess = { createdSession ->
                                    session = createdSession
                                    pin = ""
                                },
                                onFailure = { error = it.message ?: "Не удалось открыть настройки" }
                            )
                            // Cleared after either branch so the button is re-enabled whether the
                            // request succeeded or failed.
                            isLoading = false
                        }
                    }
                ) { Text(if (isLoading) "Проверяем…" else "Открыть") }
            },
            dismissButton = {
                TextButton(
                    enabled = !isLoading,
                    onClick = { closeDialogs() }
                ) { Text("Отмена") }
            }
        )
        return
    }

    AlertDialog(
        onDismissRequest = { if (!isLoading) closeDialogs() },
        title = { Text("Настройки для родителей") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("PIN введён. Подтверждение выполнит сервер при включении.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Безлимит на время", fontWeight = FontWeight.Bold)
                    Text("Приложения будут открываться без звёзд до окончания выбранного времени.", style = MaterialTheme.typography.bodySmall)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Chip labels switch units at an hour: 15 gives "15 м", while 120 gives
                        // 120 / 60 = "2 ч".
                        listOf(15, 30, 60, 120).forEach { minutes ->
                            FilterChip(
                                selected = durationMinutes == minutes,
                                onClick = { durationMinutes = minutes; error = null },
                                label = { Text(if (minutes < 60) "$minutes м" else "${minutes / 60} ч") },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }

                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading,
                        onClick = {
                            isLoading = true
                            error = null
                            scope.launch {
                                // On success the caller is notified before closeDialogs drops the
                                // session; on failure the dialog stays open with the error so the
                                // user can retry with another duration.
                                val result = runCatching {
                                    withContext(Dispatchers.IO) { controller.grant(unlockedSession, durationMinutes) }
                                }
                                result.fold(
                                    onSuccess = {
                                        onGranted(it)
                                        closeDialogs()
                                    },
                                    onFailure = {
                                        error = it.message ?: "Не удалось включить безлимит"
                                    }
                                )
                                isLoading = false
                            }
                        }
                    ) {
                        // Uses durationLabel for the longer wording, e.g. 60 gives "Включить на 1
                        // час".
                        Text(if (isLoading) "Включаем…" else "∞  Включить на ${durationLabel(durationMinutes)}")
                    }

                    error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }

                HorizontalDivider()
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Opens the exit confirmation without clearing the session, so cancelling it
                    // returns to this unlocked step.
                    TextButton(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading,
                        onClick = { showExitConfirmation = true }
                    ) { Text("Выйти из профиля ребёнка") }
                    Text("Удалит подключение ребёнка только с этого телефона.", modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            OutlinedButton(
                enabled = !isLoading,
                onClick = { closeDialogs() }
            ) { Text("Закрыть") }
        }
    )
}

/**
 * Maps minutes to display text: 15 gives "15 минут", 60 gives "1 час", 120 gives "2 часа". Any
 * other value, such as 90, falls to the else branch and gets the same minutes wording as values
 * under 60.
 */
fun durationLabel(minutes: Int): String = when {
    minutes < 60 -> "$minutes минут"
    minutes == 60 -> "1 час"
    minutes == 120 -> "2 часа"
    else -> "$minutes минут"
}

internal fun closeParentSettings(
    dialogOpen: MutableState<Boolean>,
    confirmExit: MutableState<Boolean>,
    pin: MutableState<String>,
    accessSession: MutableState<ParentTimeAccessSession?>,
    error: MutableState<String?>,
) {
    dialogOpen.value = false
    confirmExit.value = false
    pin.value = ""
    accessSession.value = null
    error.value = null
}

internal fun readPin(pin: MutableState<String>): String = pin.value

internal fun writePin(pin: MutableState<String>, value: String) {
    pin.value = value
}

internal fun readDurationMinutes(durationMinutes: MutableIntState): Int = durationMinutes.intValue

internal fun writeAccessSession(accessSession: MutableState<ParentTimeAccessSession?>, value: ParentTimeAccessSession?) {
    accessSession.value = value
}

internal fun writeError(error: MutableState<String?>, value: String) {
    error.value = value
}

internal fun writeSubmitting(submitting: MutableState<Boolean>, value: Boolean) {
    submitting.value = value
}
