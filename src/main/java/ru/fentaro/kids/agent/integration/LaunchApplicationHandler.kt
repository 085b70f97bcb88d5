/*
 * Wraps launchApplication as a (String) -> Unit callback, binding the repository and nullable
 * message state once so callers pass only a package name.
 */
package ru.fentaro.kids.agent.integration

import ru.fentaro.kids.agent.platform.applications.InstalledApplicationsRepository

internal class LaunchApplicationHandler(
    private val applicationsRepository: InstalledApplicationsRepository,
    private val message: androidx.compose.runtime.MutableState<String?>
) : (String) -> Unit {
    override fun invoke(packageName: String) {
        launchApplication(applicationsRepository, message, packageName)
    }
}
