/*
 * One cached application access rule; focusBlocked defaults to false, as when decoding.
 */
package ru.fentaro.kids.agent.persistence

import ru.fentaro.kids.domain.ApplicationAccessMode

data class CachedApplicationAccessRule(
    val applicationId: String,
    val displayName: String,
    val mode: ApplicationAccessMode,
    val focusBlocked: Boolean = false
)
