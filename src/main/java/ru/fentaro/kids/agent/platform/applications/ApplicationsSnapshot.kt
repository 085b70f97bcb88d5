/*
 * Bundles one installed-applications listing: ordinary and protected apps, counts, visibility mode
 * and an optional error message.
 */
package ru.fentaro.kids.agent.platform.applications

data class ApplicationsSnapshot(
    val applications: List<InstalledApplicationItem>,
    val protectedApplications: List<InstalledApplicationItem> = emptyList(),
    val visibleCount: Int,
    val excludedCount: Int,
    val visibilityMode: String = "SCOPED_LAUNCHER",
    val errorMessage: String? = null,
)
