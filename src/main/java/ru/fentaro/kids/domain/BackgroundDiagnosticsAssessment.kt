/*
 * Holds the collected background risks; healthy only when none apply.
 */
package ru.fentaro.kids.domain

data class BackgroundDiagnosticsAssessment(
    val risks: Set<BackgroundRisk>,
) {
    val healthy: Boolean
        get() = risks.isEmpty()
}
