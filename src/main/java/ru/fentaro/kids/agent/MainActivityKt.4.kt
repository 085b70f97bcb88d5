/*
 * Renders a white card summarizing one application's purchased time session: the application's
 * label, a fixed tariff row, and either a "not purchased" note or the session's status with used
 * and remaining time. The session and application are independent nullable inputs, so an
 * application can be shown without a session. Durations go through formatDuration.
 */
package ru.fentaro.kids.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.fentaro.kids.agent.integration.StarAmount
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationItem
import ru.fentaro.kids.domain.GameSession

@Composable
private fun SessionCard(
    session: GameSession?,
    application: InstalledApplicationItem?
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A null application falls back to a placeholder label meaning "no application
            // selected".
            Text(application?.label ?: "Приложение не выбрано", style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Тариф: ")
                // The tariff amount and the ten-minute period are literals here, not read from the
                // session or application.
                StarAmount(10, size = 28.dp)
                Text(" за 10 минут")
            }
            // A null session means none was bought. Only a non-null session shows the status and
            // time counters.
            if (session == null) {
                Text("Сессия не куплена")
            } else {
                Text("Статус: ${session.status}")
                Text("Использовано: ${formatDuration(session.usedSeconds)}")
                Text("Осталось: ${formatDuration(session.remainingSeconds)}")
            }
        }
    }
}

/**
 * Splits total seconds into whole minutes and leftover seconds, with no hour unit. For example,
 * 125 gives "2 мин 5 сек" and 3700 gives "61 мин 40 сек". Kotlin's division truncates toward zero,
 * so -65 gives "-1 мин -5 сек".
 */
private fun formatDuration(seconds: Long): String {
    val minutes = seconds / 60
    val restSeconds = seconds % 60
    return "$minutes мин $restSeconds сек"
}
