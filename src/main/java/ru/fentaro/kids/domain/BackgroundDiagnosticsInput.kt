/*
 * Raw power and standby state that BackgroundDiagnosticsPolicy turns into risks.
 */
package ru.fentaro.kids.domain

data class BackgroundDiagnosticsInput(
    val ignoringBatteryOptimizations: Boolean,
    val powerSaveMode: Boolean,
    val backgroundRestricted: Boolean,
    val standbyBucket: AppStandbyBucket,
)
