/*
 * Shows installed applications from an ApplicationsSnapshot in a card and lets the user pick one
 * through radio-button rows. The card shows exactly one status message (loading, error or empty)
 * or else the list. The caller owns the selected item and the enabled flag, and hears of each pick
 * through onSelect.
 */
package ru.fentaro.kids.agent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.fentaro.kids.agent.platform.applications.ApplicationsSnapshot
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationItem

/**
 * Amber text color, used in this file only for the load-failure message.
 */
private val Warning = Color(0xFF9A6700)

@Composable
private fun ApplicationsCard(
    snapshot: ApplicationsSnapshot?,
    selectedApplication: InstalledApplicationItem?,
    selectionEnabled: Boolean,
    onSelect: (InstalledApplicationItem) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = "Контролируемые приложения", style = MaterialTheme.typography.titleLarge)
            // Branch order matters: the null check comes first so later branches can read snapshot
            // fields, and an error message hides any applications the snapshot still carries.
            when {
                snapshot == null -> Text(text = "Загрузка…")
                snapshot.errorMessage != null -> Text(text = "Не удалось получить список", color = Warning)
                snapshot.applications.isEmpty() -> Text(text = "Запускаемые приложения не найдены")
                else -> snapshot.applications.forEachIndexed { index, application ->
                    if (index > 0) HorizontalDivider()
                    // The row click and the radio button both call onSelect, so a tap anywhere on
                    // the row selects it, and selectionEnabled disables both together.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = selectionEnabled) { onSelect(application) }
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The check compares packageName rather than object identity, so an item
                        // with the same package from a reloaded snapshot still shows as selected.
                        RadioButton(
                            selected = selectedApplication?.packageName == application.packageName,
                            onClick = { onSelect(application) },
                            enabled = selectionEnabled
                        )
                        // Stacks the readable label above the package name.
                        Column {
                            Text(text = application.label, fontWeight = FontWeight.Medium)
                            Text(text = application.packageName, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
