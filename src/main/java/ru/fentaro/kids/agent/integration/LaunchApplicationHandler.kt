/*
 * Wraps launchApplication as a (String) -> Unit callback, binding the repository and nullable
 * message state once so callers pass only a package name. launchApplication opens the app and
 * says so in the message when it could not.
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

internal fun launchApplication(
    applicationsRepository: InstalledApplicationsRepository,
    message: androidx.compose.runtime.MutableState<String?>,
    packageName: String,
) {
    message.value = if (applicationsRepository.launch(packageName)) null else "Не удалось открыть приложение"
}
