/*
 * Decides whether an app may stay in the foreground, based on its family access mode and the
 * current session, schedule, focus and pause state. Checks run in a fixed order and the first
 * denial that matches wins. Device pause comes first, then the rules for each mode.
 */
package ru.fentaro.kids.domain

class ForegroundApplicationAccessPolicy {
    fun evaluate(
        mode: ApplicationAccessMode?,
        hasMatchingActiveSession: Boolean,
        paidAccessAllowedNow: Boolean = true,
        focusModeActive: Boolean = false,
        blockedDuringFocus: Boolean = false,
        devicePauseActive: Boolean = false,
    ): ForegroundAccessDecision {
        // Pause denies every app that has a mode. An app with a null mode skips this check.
        if (devicePauseActive && mode != null) {
            return ForegroundAccessDecision(false, ForegroundAccessDenialReason.DEVICE_PAUSE)
        }
        return when (mode) {
            ApplicationAccessMode.BLOCKED ->
                ForegroundAccessDecision(false, ForegroundAccessDenialReason.BLOCKED_BY_FAMILY)
            ApplicationAccessMode.PAID -> when {
                focusModeActive && blockedDuringFocus ->
                    ForegroundAccessDecision(false, ForegroundAccessDenialReason.FOCUS_EVENT)
                // The schedule is checked after focus, so a paid app blocked during focus reports
                // FOCUS_EVENT even outside paid hours.
                !paidAccessAllowedNow -> ForegroundAccessDecision(false, ForegroundAccessDenialReason.DIGITAL_TIME_SCHEDULE)
                hasMatchingActiveSession -> ForegroundAccessDecision(true)
                else -> ForegroundAccessDecision(false, ForegroundAccessDenialReason.ACTIVE_SESSION_REQUIRED)
            }
            // A null mode is handled like ALLOWED, so only focus can deny it.
            ApplicationAccessMode.ALLOWED, null -> when {
                focusModeActive && blockedDuringFocus -> ForegroundAccessDecision(false, ForegroundAccessDenialReason.FOCUS_EVENT)
                else -> ForegroundAccessDecision(true)
            }
        }
    }
}
