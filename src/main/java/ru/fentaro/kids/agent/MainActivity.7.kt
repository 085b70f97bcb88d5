/*
 * Renders a diagnostics card showing whether the two required permissions are granted, whether
 * local state loaded, and what the application snapshot found. Each status goes through
 * DiagnosticLine, which colours its value green when healthy and amber otherwise. The card holds
 * no state of its own: callers pass in the current flags and snapshot, and the card recomposes
 * when they change.
 */
package ru.fentaro.kids.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import ru.fentaro.kids.agent.platform.applications.ApplicationsSnapshot

/**
 * Used by DiagnosticLine and the card's warning texts: one colour marks a healthy value, the other
 * anything that needs attention.
 */
private val Success = Color(0xFF247A4A)
private val Warning = Color(0xFF9A6700)

@Composable
private fun DiagnosticsCard(
    usageAccessGranted: Boolean,
    accessibilityGranted: Boolean,
    persistenceError: String?,
    applicationsSnapshot: ApplicationsSnapshot?,
    onOpenUsageSettings: () -> Unit,
    onOpenAccessibilitySettings: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Диагностика", style = MaterialTheme.typography.titleLarge)
            // Mode is ACTIVE only when both permissions are granted. Usage access alone gives
            // OBSERVATION_ONLY, and accessibility without usage access still gives SETUP_REQUIRED.
            DiagnosticLine("Режим", if (usageAccessGranted && accessibilityGranted) "ACTIVE" else if (usageAccessGranted) "OBSERVATION_ONLY" else "SETUP_REQUIRED", usageAccessGranted && accessibilityGranted)
            DiagnosticLine("Usage Access", if (usageAccessGranted) "Разрешён" else "Не разрешён", usageAccessGranted)
            DiagnosticLine("Accessibility", if (accessibilityGranted) "Разрешён" else "Не разрешён", accessibilityGranted)
            DiagnosticLine("Локальное состояние", if (persistenceError == null) "Доступно" else "Ошибка", persistenceError == null)
            // The error text is shown under its line so the user can see why local state is
            // unavailable.
            if (persistenceError != null) {
                Text("Восстановление: $persistenceError", color = Warning)
            }
            // While the snapshot is null, the safe call yields a null error, so the pending value
            // is drawn as healthy.
            DiagnosticLine(
                "Видимость приложений",
                applicationsSnapshot?.visibilityMode ?: "Проверяется",
                applicationsSnapshot?.errorMessage == null,
            )
            // The middle figure is the size of the snapshot's applications list, not a stored
            // count.
            if (applicationsSnapshot != null) {
                Text(
                    "Видно: ${applicationsSnapshot.visibleCount}, доступно: ${applicationsSnapshot.applications.size}, исключено: ${applicationsSnapshot.excludedCount}",
                )
                applicationsSnapshot.errorMessage?.let { Text("Ошибка: $it", color = Warning) }
            }
            // Each button appears only while its permission is missing, so granting the permission
            // and recomposing removes the button.
            if (!usageAccessGranted) Button(onClick = onOpenUsageSettings, modifier = Modifier.fillMaxWidth()) {
                Text("Открыть настройки доступа")
            }
            if (!accessibilityGranted) Button(onClick = onOpenAccessibilitySettings, modifier = Modifier.fillMaxWidth()) {
                Text("Открыть Accessibility")
            }
        }
    }
}

@Composable
private fun DiagnosticLine(label: String, value: String, healthy: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The weighted label takes the remaining width, which pushes the value to the end of the
        // row.
        Text(label, modifier = Modifier.weight(1f).padding(end = 8.dp))
        Text(value, color = if (healthy) Success else Warning, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
    }
}

// Formats an epoch-millis timestamp as ISO-8601, or "нет" when absent.
private fun Long?.asDiagnosticTime(): String = this?.let { Instant.ofEpochMilli(it).toString() } ?: "нет"
