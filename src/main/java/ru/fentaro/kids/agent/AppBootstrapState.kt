/*
 * Pairs an optional app mode with optional device credentials; either may be null.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.DeviceCredentials

data class AppBootstrapState(
    val mode: AppMode?,
    val credentials: DeviceCredentials?,
)
