/*
 * Stateless rules that map a manufacturer string to an OEM family and turn background-state input
 * into a set of risks.
 */
package ru.fentaro.kids.domain

object BackgroundDiagnosticsPolicy {
    fun classifyManufacturer(manufacturer: String): OemFamily {
        // Trimming and lowercasing makes the substring match case-insensitive, so " Redmi Note"
        // maps to XIAOMI.
        val normalized = manufacturer.trim().lowercase()
        return when {
            normalized.contains("xiaomi") ||
                normalized.contains("redmi") ||
                normalized.contains("poco") -> OemFamily.XIAOMI
            normalized.contains("huawei") || normalized.contains("honor") -> OemFamily.HUAWEI
            else -> OemFamily.OTHER
        }
    }

    fun assess(input: BackgroundDiagnosticsInput): BackgroundDiagnosticsAssessment =
        BackgroundDiagnosticsAssessment(
            buildSet {
                // Each condition adds its risk on its own, so optimized battery plus power-save
                // mode gives two risks.
                if (!input.ignoringBatteryOptimizations) {
                    add(BackgroundRisk.BATTERY_OPTIMIZED)
                }
                if (input.powerSaveMode) {
                    add(BackgroundRisk.POWER_SAVE_MODE)
                }
                if (input.backgroundRestricted) {
                    add(BackgroundRisk.BACKGROUND_RESTRICTED)
                }
                // ACTIVE, WORKING_SET, FREQUENT and UNKNOWN add no risk.
                when (input.standbyBucket) {
                    AppStandbyBucket.RARE -> add(BackgroundRisk.STANDBY_RARE)
                    AppStandbyBucket.RESTRICTED -> add(BackgroundRisk.STANDBY_RESTRICTED)
                    else -> Unit
                }
            },
        )
}
