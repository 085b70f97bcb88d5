/*
 * Gathers a fresh snapshot of the device environment by asking four sources in turn and packing
 * their answers into one EnvironmentRefresh value.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsRepository
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationsRepository
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager

internal suspend fun refreshedEnvironment(
    applicationsRepository: InstalledApplicationsRepository,
    usageAccessManager: UsageAccessManager,
    accessibilitySettingsManager: AccessibilitySettingsManager,
    deviceDiagnosticsRepository: DeviceDiagnosticsRepository,
): EnvironmentRefresh = EnvironmentRefresh(
    applications = applicationsRepository.load(),
    usageAccessGranted = usageAccessManager.isGranted(),
    accessibilityGranted = accessibilitySettingsManager.isGranted(),
    deviceDiagnostics = deviceDiagnosticsRepository.load(),
)
