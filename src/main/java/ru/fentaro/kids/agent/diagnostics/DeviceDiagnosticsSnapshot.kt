/*
 * Bundles device identity, power and background-restriction state, standby bucket, OEM family, an
 * assessment and the runtime lifecycle timestamps into one immutable value, stamped with the
 * moment it was captured.
 */
package ru.fentaro.kids.agent.diagnostics

import ru.fentaro.kids.domain.AppStandbyBucket
import ru.fentaro.kids.domain.BackgroundDiagnosticsAssessment
import ru.fentaro.kids.domain.OemFamily

data class DeviceDiagnosticsSnapshot(
    val manufacturer: String,
    val model: String,
    val firmware: String,
    val androidRelease: String,
    val sdkInt: Int,
    val securityPatch: String,
    val powerSaveMode: Boolean,
    val ignoringBatteryOptimizations: Boolean,
    val backgroundRestricted: Boolean,
    val standbyBucket: AppStandbyBucket,
    val oemFamily: OemFamily,
    val assessment: BackgroundDiagnosticsAssessment,
    val lifecycle: RuntimeLifecycleSnapshot,
    val capturedAtEpochMillis: Long,
)
