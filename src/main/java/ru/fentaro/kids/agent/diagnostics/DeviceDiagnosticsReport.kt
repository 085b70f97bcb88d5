/*
 * Renders a DeviceDiagnosticsSnapshot as plain multi-line text for the clipboard report, with one
 * labelled field per line.
 */
package ru.fentaro.kids.agent.diagnostics

import java.time.Instant

fun DeviceDiagnosticsSnapshot.asReport(): String = buildString {
    appendLine("ВремяДел — диагностический отчёт")
    appendLine("Снимок: ${capturedAtEpochMillis.asInstant()}")
    appendLine("Устройство: $manufacturer $model")
    appendLine("Прошивка: $firmware")
    appendLine("Android: $androidRelease (API $sdkInt)")
    appendLine("Security patch: $securityPatch")
    appendLine("Power save: $powerSaveMode")
    appendLine("Battery optimization ignored: $ignoringBatteryOptimizations")
    appendLine("Background restricted: $backgroundRestricted")
    appendLine("Standby bucket: $standbyBucket")
    appendLine("OEM family: $oemFamily")
    // An empty risk list prints NONE instead of a blank value.
    appendLine("Risks: ${assessment.risks.takeIf { it.isNotEmpty() }?.joinToString() ?: "NONE"}")
    appendLine("BOOT_COMPLETED: ${lifecycle.lastBootCompletedAtMillis.asInstant()}")
    appendLine("Accessibility connected: ${lifecycle.lastAccessibilityConnectedAtMillis.asInstant()}")
    appendLine("Accessibility event: ${lifecycle.lastAccessibilityEventAtMillis.asInstant()}")
    // This line uses append rather than appendLine, so the report ends without a trailing newline.
    append("Soft limit: ${lifecycle.lastSoftLimitAtMillis.asInstant()}")
}

/**
 * Timestamps print in ISO-8601 UTC form through Instant.toString, and a null timestamp prints the
 * fixed word нет.
 */
private fun Long?.asInstant(): String = this?.let { Instant.ofEpochMilli(it).toString() } ?: "нет"
