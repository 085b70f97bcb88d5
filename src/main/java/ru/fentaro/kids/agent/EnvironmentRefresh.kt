/*
 * Holds the results of one environment refresh: the applications snapshot, whether usage access
 * and accessibility are granted, and device diagnostics.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsSnapshot
import ru.fentaro.kids.agent.platform.applications.ApplicationsSnapshot

internal data class EnvironmentRefresh(
        val applications: ApplicationsSnapshot,
        val usageAccessGranted: Boolean,
        val accessibilityGranted: Boolean,
        val deviceDiagnostics: DeviceDiagnosticsSnapshot,
)
