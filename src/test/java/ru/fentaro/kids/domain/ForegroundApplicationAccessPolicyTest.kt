/*
 * ForegroundApplicationAccessPolicy: the order of its denials, device pause first, then the rules
 * of each access mode.
 */
package ru.fentaro.kids.domain

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Each test passes the mode and whether a matching active session exists, plus only the named
 * flags it needs; every other flag keeps evaluate's default.
 */
class ForegroundApplicationAccessPolicyTest {
    private val policy = ForegroundApplicationAccessPolicy()
    /**
     * allowed carries no denial reason and is compared by equality with each result.
     */
    private val allowed = ForegroundAccessDecision(true)

    private fun denied(reason: ForegroundAccessDenialReason) = ForegroundAccessDecision(false, reason)

    @Test
    fun devicePauseDeniesEveryAppWithAModeButNotOneWithout() {
        // Device pause denies ALLOWED and BLOCKED alike with DEVICE_PAUSE, so it is checked before
        // BLOCKED_BY_FAMILY. An app with a null mode stays allowed despite the pause.
        assertEquals(
            denied(ForegroundAccessDenialReason.DEVICE_PAUSE),
            policy.evaluate(ApplicationAccessMode.ALLOWED, hasMatchingActiveSession = true, devicePauseActive = true),
        )
        assertEquals(
            denied(ForegroundAccessDenialReason.DEVICE_PAUSE),
            policy.evaluate(ApplicationAccessMode.BLOCKED, hasMatchingActiveSession = false, devicePauseActive = true),
        )
        assertEquals(allowed, policy.evaluate(null, hasMatchingActiveSession = false, devicePauseActive = true))
    }

    @Test
    fun blockedAppIsDeniedEvenWithASession() {
        // A matching session does not override BLOCKED.
        assertEquals(
            denied(ForegroundAccessDenialReason.BLOCKED_BY_FAMILY),
            policy.evaluate(ApplicationAccessMode.BLOCKED, hasMatchingActiveSession = true),
        )
    }

    @Test
    fun paidAppNeedsFocusFreeScheduledTimeAndASession() {
        val paid = ApplicationAccessMode.PAID
        // With focus active and the app blocked during focus, a PAID app is denied FOCUS_EVENT
        // even though paid time is also off, so focus is checked first. Without focus, the same
        // case is denied DIGITAL_TIME_SCHEDULE.
        assertEquals(
            denied(ForegroundAccessDenialReason.FOCUS_EVENT),
            policy.evaluate(paid, true, paidAccessAllowedNow = false, focusModeActive = true, blockedDuringFocus = true),
        )
        assertEquals(
            denied(ForegroundAccessDenialReason.DIGITAL_TIME_SCHEDULE),
            policy.evaluate(paid, true, paidAccessAllowedNow = false),
        )
        // focusModeActive alone, without blockedDuringFocus, does not deny a PAID app that has a
        // session.
        assertEquals(allowed, policy.evaluate(paid, true, focusModeActive = true))
        // With no session and every other flag at its default, a PAID app is denied
        // ACTIVE_SESSION_REQUIRED.
        assertEquals(denied(ForegroundAccessDenialReason.ACTIVE_SESSION_REQUIRED), policy.evaluate(paid, false))
    }

    @Test
    fun allowedOrUnsetAppIsDeniedOnlyByFocus() {
        // ALLOWED ignores both the session and paidAccessAllowedNow. An app with a null mode is
        // still denied FOCUS_EVENT when focus is active and it is blocked during focus.
        assertEquals(allowed, policy.evaluate(ApplicationAccessMode.ALLOWED, false, paidAccessAllowedNow = false))
        assertEquals(
            denied(ForegroundAccessDenialReason.FOCUS_EVENT),
            policy.evaluate(null, false, focusModeActive = true, blockedDuringFocus = true),
        )
    }
}
