/*
 * Rules the child side rests on: which home sections a module profile shows and where a hidden
 * one falls back to, the stars a child may spend now, the pairing code read from a QR payload or
 * typed, and the onboarding coach's steps.
 */
package ru.fentaro.kids.agent

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.fentaro.kids.agent.integration.ChildHomeSection
import ru.fentaro.kids.agent.integration.DeviceModuleProfile
import ru.fentaro.kids.agent.integration.DeviceWalletSnapshot
import ru.fentaro.kids.agent.integration.childHomeSections
import ru.fentaro.kids.agent.integration.childSpendableStars
import ru.fentaro.kids.agent.integration.normalizedChildHomeSection

/**
 * These are plain function tests: no Robolectric runner and no host.
 */
class ChildRulesTest {
    @Test
    fun sectionsFollowTheModulesAndAHiddenOneFallsBackToToday() {
        val noTasksNoScreenTime = DeviceModuleProfile(tasksEnabled = false, screenTimeEnabled = false)
        // With tasks and screen time off, three sections remain, in this order.
        assertEquals(
            listOf(ChildHomeSection.TODAY, ChildHomeSection.SHOPPING, ChildHomeSection.SUPPORT),
            childHomeSections(noTasksNoScreenTime),
        )
        // GAMES is hidden under this profile, so it falls back to TODAY.
        assertEquals(ChildHomeSection.TODAY, normalizedChildHomeSection(ChildHomeSection.GAMES, noTasksNoScreenTime))
        // A section that is still shown is kept.
        assertEquals(ChildHomeSection.SHOPPING, normalizedChildHomeSection(ChildHomeSection.SHOPPING, noTasksNoScreenTime))
        // The default profile shows every entry, in declared order.
        assertEquals(ChildHomeSection.entries, childHomeSections(DeviceModuleProfile()))
    }

    @Test
    fun spendableStarsAreTheAvailableOnesCappedByTodaysAllowance() {
        // Only available and remainingToday vary. The other fields are fixed or derived from
        // available.
        fun wallet(available: Int, remainingToday: Int?) =
            DeviceWalletSnapshot("w", available + 5, 5, available, 30, 0, remainingToday)
        // With no wallet, nothing can be spent.
        assertEquals(0, childSpendableStars(null))
        // min(40, 30) = 30.
        assertEquals(30, childSpendableStars(wallet(40, 30)))
        // min(12, 30) = 12.
        assertEquals(12, childSpendableStars(wallet(12, 30)))
        // With no daily cap, all 40 available stars can be spent.
        assertEquals(40, childSpendableStars(wallet(40, null)))
        // A negative balance floors at 0.
        assertEquals(0, childSpendableStars(wallet(-3, 10)))
    }

    @Test
    fun pairingCodeFromAQrPayloadOrTheField() {
        // Whitespace and the dash are dropped, and the six digits are shown as "123 456".
        assertEquals("123 456", pairingCodeFromQr(" 123-456\n"))
        // A link that contains digits is not accepted as a code.
        assertNull(pairingCodeFromQr("https://example.org/123456"))
        assertNull(pairingCodeFromQr("12345"))
        assertTrue(isCompletePairingCode("123456"))
        assertFalse(isCompletePairingCode("12345"))
        // Only the first six digits are kept: "12345678" becomes "123456".
        assertEquals("123456", pairingCodeDigits("12-34 5678"))
        // The field holds digits only; the display adds the space and offsets skip over it.
        val shown = PairingCodeVisualTransformation.filter(AnnotatedString("12345"))
        assertEquals("123 45", shown.text.text)
        // Offset 4 sits after "1234". The space after the third digit moves it to 5.
        assertEquals(5, shown.offsetMapping.originalToTransformed(4))
        // Transformed offset 4 sits just after "123 ", which is original offset 3.
        assertEquals(3, shown.offsetMapping.transformedToOriginal(4))
    }

    @Test
    fun coachStepsMoveOnlyWithTheMatchingTaskAction() {
        val start = ChildInteractiveOnboardingStep.START_TASK
        val submit = ChildInteractiveOnboardingStep.SUBMIT_TASK
        assertEquals(submit, childOnboardingStepAfterTaskAction(start, "START"))
        // SUBMIT on the START step is ignored, so the step stays.
        assertEquals(start, childOnboardingStepAfterTaskAction(start, "SUBMIT"))
        assertEquals(ChildInteractiveOnboardingStep.FINISHED, childOnboardingStepAfterTaskAction(submit, "SUBMIT"))
        // A task already in progress skips straight to the submit step.
        assertEquals(submit, childOnboardingStepAfterOpeningTasks(ChildOnboardingTaskState(inProgressTaskTitle = "Уроки")))
        // Loaded with no task in progress, the coach starts at the start step.
        assertEquals(start, childOnboardingStepAfterOpeningTasks(ChildOnboardingTaskState(loading = false)))
    }
}
