/*
 * Renders a Compose card that summarizes a DeviceDiagnosticsSnapshot so a person can see whether
 * the device lets the agent keep running in the background. The card reads device identity,
 * battery and standby state, a risk assessment and lifecycle timestamps from the snapshot, then
 * shows each one as text or as a DiagnosticLine with an ok flag. It adds advice for the detected
 * vendor family through oemGuidance. Its three buttons only forward clicks to callbacks supplied
 * by the caller. Two small helpers turn a ChildNavigationItem into its section and pass that
 * section to a callback.
 */
package ru.fentaro.kids.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsSnapshot
import ru.fentaro.kids.domain.AppStandbyBucket
import ru.fentaro.kids.domain.OemFamily

/**
 * Text color for the risk list, the only element in this file drawn in a warning color.
 */
private val Warning = Color(0xFF9A6700)

/**
 * Passes only item.section to the callback, so the receiver never sees the rest of the navigation
 * item.
 */
private fun selectSection(
    onSelectChildSection: (ChildSectionDestination) -> Unit,
    item: ChildNavigationItem,
) {
    onSelectChildSection(item.section)
}

/**
 * Has the same body as selectSection: both hand the item's section to the callback.
 */
private fun selectSectionFromMenu(
    onSelectChildSection: (ChildSectionDestination) -> Unit,
    item: ChildNavigationItem,
) {
    onSelectChildSection(item.section)
}

/**
 * A null snapshot means diagnostics are still being collected, and the card then shows only the
 * title and a waiting message.
 */
@Composable
private fun DeviceDiagnosticsCard(
    snapshot: DeviceDiagnosticsSnapshot?,
    onOpenBatterySettings: () -> Unit,
    onOpenAppDetails: () -> Unit,
    onCopyReport: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Устройство и работа в фоне",
                style = MaterialTheme.typography.titleLarge,
            )
            // The buttons live in the else branch, so no action can be triggered before a snapshot
            // exists.
            if (snapshot == null) {
                Text("Сбор диагностического снимка…")
            } else {
                Text(
                    text = "${snapshot.manufacturer} ${snapshot.model}",
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "Android ${snapshot.androidRelease} (API ${snapshot.sdkInt}), патч ${snapshot.securityPatch}",
                )
                Text(
                    text = "Прошивка: ${snapshot.firmware}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The assessment's healthy flag sets both the wording and the ok state, so the two
                // cannot disagree.
                DiagnosticLine(
                    title = "Фоновое окружение",
                    value = if (snapshot.assessment.healthy) "Без рисков" else "Нужна проверка",
                    ok = snapshot.assessment.healthy,
                )
                // Here ok equals the flag itself, because being excluded from battery optimization
                // is the good state; the next two lines invert their flags, because power saving
                // and background restriction are bad when on.
                DiagnosticLine(
                    title = "Оптимизация батареи",
                    value = if (snapshot.ignoringBatteryOptimizations) "Исключена" else "Активна",
                    ok = snapshot.ignoringBatteryOptimizations,
                )
                DiagnosticLine(
                    title = "Энергосбережение",
                    value = if (snapshot.powerSaveMode) "Включено" else "Выключено",
                    ok = !snapshot.powerSaveMode,
                )
                DiagnosticLine(
                    title = "Ограничение фона",
                    value = if (snapshot.backgroundRestricted) "Есть" else "Нет",
                    ok = !snapshot.backgroundRestricted,
                )
                // Only RARE and RESTRICTED count as not ok. For example, RESTRICTED gives ok =
                // false, and any other bucket gives ok = true. The value shows the enum constant
                // name without translation.
                DiagnosticLine(
                    title = "Standby bucket",
                    value = snapshot.standbyBucket.name,
                    ok = snapshot.standbyBucket !in setOf(AppStandbyBucket.RARE, AppStandbyBucket.RESTRICTED),
                )
                // The risk line is skipped when the list is empty; otherwise joinToString joins
                // the risks with its default ", " separator.
                if (snapshot.assessment.risks.isNotEmpty()) {
                    Text(
                        text = "Риски: ${snapshot.assessment.risks.joinToString()}",
                        color = Warning,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    text = oemGuidance(snapshot.oemFamily),
                    style = MaterialTheme.typography.bodySmall,
                )
                // These four lines read timestamps from snapshot.lifecycle and format each one
                // with asDiagnosticTime before showing it.
                Text(
                    text = "Последний BOOT_COMPLETED: ${snapshot.lifecycle.lastBootCompletedAtMillis.asDiagnosticTime()}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "Accessibility подключён: ${snapshot.lifecycle.lastAccessibilityConnectedAtMillis.asDiagnosticTime()}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "Последнее событие Accessibility: ${snapshot.lifecycle.lastAccessibilityEventAtMillis.asDiagnosticTime()}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "Последнее мягкое ограничение: ${snapshot.lifecycle.lastSoftLimitAtMillis.asDiagnosticTime()}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The card opens no settings itself; the caller decides what each of these
                // callbacks does.
                Button(
                    onClick = onOpenBatterySettings,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = "Запросить исключение батареи",
                    )
                }
                Button(
                    onClick = onOpenAppDetails,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = "Открыть сведения о приложении",
                    )
                }
                Button(
                    onClick = onCopyReport,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = "Скопировать отчёт",
                    )
                }
            }
        }
    }
}

/**
 * The when is used as an expression, so it must cover every OemFamily constant, and adding a new
 * family will not compile until a message is added here. OTHER gets generic advice about battery
 * and background limits.
 */
private fun oemGuidance(oemFamily: OemFamily): String =
    when (oemFamily) {
        OemFamily.XIAOMI ->
            "На Xiaomi/Redmi/POCO дополнительно проверьте автозапуск и работу приложения в фоне. Названия пунктов зависят от версии MIUI/HyperOS."

        OemFamily.HUAWEI ->
            "На Huawei/Honor дополнительно проверьте управление запуском и разрешение работы в фоне. Названия пунктов зависят от версии EMUI/HarmonyOS."

        OemFamily.OTHER ->
            "Если события перестают приходить после блокировки экрана, проверьте системные ограничения батареи и фоновой работы для приложения."
    }
