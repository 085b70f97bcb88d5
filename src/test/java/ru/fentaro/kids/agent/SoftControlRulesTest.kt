/*
 * The rules soft control rests on: the service's block/allow decision from the budget, the cached
 * family rules under the control lease and the cached schedule; the purchase limits and presets;
 * the parent controller's own checks.
 */
package ru.fentaro.kids.agent

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fentaro.kids.agent.accessibility.SoftControlAccessibilityService
import ru.fentaro.kids.agent.accessibility.SoftControlRuntime
import ru.fentaro.kids.agent.integration.ChildTimePurchaseLimits
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.integration.ParentTimeAccessSession
import ru.fentaro.kids.agent.integration.ParentTimeOverrideController
import ru.fentaro.kids.agent.integration.calculateChildSessionCost
import ru.fentaro.kids.agent.integration.calculateChildTimePurchaseLimits
import ru.fentaro.kids.agent.integration.childPurchasePresetMinutes
import ru.fentaro.kids.agent.integration.selectableChildPurchaseMaximum
import ru.fentaro.kids.agent.persistence.CachedApplicationAccessRule
import ru.fentaro.kids.agent.persistence.DeviceApplicationPolicyStore
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.persistence.DigitalTimeAvailabilityStore
import ru.fentaro.kids.domain.ApplicationAccessMode
import ru.fentaro.kids.domain.DigitalTimeBlockInterval
import ru.fentaro.kids.domain.DigitalTimeEventRestriction
import stubs.host.AndroidKeyStoreProvider
import stubs.host.BootCount

@RunWith(RobolectricTestRunner::class)
class SoftControlRulesTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: SoftControlAccessibilityService

    /**
     * Device id device-1 saved here is the id that rules(leaseHolder = "device-1") names, and the
     * cached family rules apply only when the two match; the lease test saves null and chat then
     * passes.
     */
    @Before
    fun connect() {
        AndroidKeyStoreProvider.install()
        BootCount.install(context)
        DeviceCredentialStore(context).save(DeviceCredentials("http://127.0.0.1:1", "device-1", "family", "child", "token"))
        service = Robolectric.setupService(SoftControlAccessibilityService::class.java)
        // Robolectric's setupService only creates the service, so the connected callback, which is
        // protected in AccessibilityService, is invoked reflectively before any event is sent.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

    /**
     * The five cached rules cover each case the tests check: two PAID apps, an ALLOWED app marked
     * focusBlocked, a plain ALLOWED app and a BLOCKED app.
     */
    private fun rules(leaseHolder: String?) = DeviceApplicationPolicyStore(context).save(
        listOf(
            CachedApplicationAccessRule("com.example.game", "Игра", ApplicationAccessMode.PAID),
            CachedApplicationAccessRule("com.example.race", "Гонки", ApplicationAccessMode.PAID),
            CachedApplicationAccessRule("com.example.video", "Видео", ApplicationAccessMode.ALLOWED, focusBlocked = true),
            CachedApplicationAccessRule("com.example.paint", "Рисование", ApplicationAccessMode.ALLOWED),
            CachedApplicationAccessRule("com.example.chat", "Чат", ApplicationAccessMode.BLOCKED),
        ),
        authorizedDeviceId = leaseHolder,
    )

    /**
     * The event runs from one hour before now to one hour after, so it is in force for the whole
     * test; the title fills both of the first two fields.
     */
    private fun event(mode: String, title: String) = Instant.now().let {
        DigitalTimeEventRestriction(title, title, mode, it.minusSeconds(3600), it.plusSeconds(3600))
    }

    /** The reason and detail the service opened the restriction screen with, or null. */
    private fun restriction(packageName: String): Pair<String?, String?>? {
        // A window-state change for the package stands for that app coming to the front, which is
        // the moment the service decides.
        service.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { this.packageName = packageName },
        )
        // nextStartedActivity takes the started activity off the queue, so each call sees only the
        // screen its own event opened; the result is null when none was started.
        return shadowOf(context).nextStartedActivity?.let { it.getStringExtra("restriction_reason") to it.getStringExtra("restriction_detail") }
    }

    @Test
    fun familyRulesAndScheduleDecideWithTheBudgetAfterThem() {
        rules(leaseHolder = "device-1")
        // 600_000 ms is a ten-minute budget bound to the game only.
        SoftControlRuntime.configure("com.example.game", 600_000)
        assertNull(restriction("com.example.game"))
        assertEquals("BLOCKED_BY_FAMILY" to null, restriction("com.example.chat"))
        // race is PAID like the game, but the budget names the game, so race still needs a session
        // of its own.
        assertEquals("ACTIVE_SESSION_REQUIRED" to null, restriction("com.example.race"))

        val store = DigitalTimeAvailabilityStore(context)
        // Each of the seven day keys gets a 00:00–00:00 interval, which the test expects to block
        // at any hour, with the interval start as the detail.
        store.save("UTC", (1..7).associate { "$it" to listOf(DigitalTimeBlockInterval("00:00", "00:00")) })
        // The schedule blocks the game even though its budget is still running.
        assertEquals("DIGITAL_TIME_SCHEDULE" to "00:00", restriction("com.example.game"))
        assertNull(restriction("com.example.paint"))
        // The empty map clears the schedule; a FOCUS event blocks only the app marked
        // focusBlocked.
        store.save("UTC", emptyMap(), listOf(event("FOCUS", "Уроки")))
        assertEquals("FOCUS_EVENT" to "Уроки", restriction("com.example.video"))
        assertNull(restriction("com.example.paint"))
        store.save("UTC", emptyMap(), listOf(event("PAUSE", "Ужин")))
        // A PAUSE blocks even a plain ALLOWED app.
        assertEquals("DEVICE_PAUSE" to "Ужин", restriction("com.example.paint"))
        // An unknown package and the agent's own package are let through even during a pause.
        assertNull(restriction("org.example.unknown"))
        assertNull(restriction(context.packageName))
    }

    @Test
    fun pauseScreenLetsGoOnceThePauseIsOver() {
        val intent = limitReachedIntent(context, RestrictionScreenReason.DEVICE_PAUSE, "com.example.paint", "Рисование", "Ужин")
        // The pause is saved after the intent is built and before the activity starts, so the
        // screen finds it in force.
        DigitalTimeAvailabilityStore(context).save("UTC", emptyMap(), listOf(event("PAUSE", "Ужин")))
        val screen = ComposeScreen(Robolectric.buildActivity(LimitReachedActivity::class.java, intent).setup())
        val paused = screen.activity
        assertTrue(screen.shows("Ужин"))
        assertFalse(paused.isFinishing)
        // With the events cleared, a new screen for the same intent finishes during setup.
        DigitalTimeAvailabilityStore(context).save("UTC", emptyMap())
        assertTrue(Robolectric.buildActivity(LimitReachedActivity::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun budgetCountsOnlyWhileItsAppIsInFrontAndRulesNeedTheLease() {
        // Without the lease the family rules are ignored, so the BLOCKED chat app passes.
        rules(leaseHolder = null)
        assertNull(restriction("com.example.chat"))
        // A two-minute budget; 60 s with the game in front leaves 60_000 ms.
        SoftControlRuntime.configure("com.example.game", 120_000)
        assertNull(restriction("com.example.game"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // Switching to paint stops the count, so ten idle minutes leave the 60_000 ms untouched.
        assertNull(restriction("com.example.paint"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(60_000L, SoftControlRuntime.snapshot().remainingMillis)
        // The game back in front resumes the count, and the last 60 s use up the budget.
        assertNull(restriction("com.example.game"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // The service opens the TIME_EXPIRED screen when the budget runs out, with no new window
        // event.
        assertEquals("TIME_EXPIRED", shadowOf(context).nextStartedActivity?.getStringExtra("restriction_reason"))
        assertEquals("TIME_EXPIRED" to null, restriction("com.example.game"))
    }

    @Test
    fun purchaseLimitsFollowStarsSpendAllowanceAndDigitalTime() {
        assertEquals(8, calculateChildSessionCost(5, 600, 900))
        assertEquals(ChildTimePurchaseLimits(30, 60), calculateChildTimePurchaseLimits(5, 600, 40, 30, 3600))
        assertEquals(ChildTimePurchaseLimits(8, 16), calculateChildTimePurchaseLimits(5, 600, 8, null, null))
        // With null as the fourth argument the first field stays at 40 while 1_230 cuts the second
        // to 20, so the last argument limits only the minutes.
        assertEquals(ChildTimePurchaseLimits(40, 20), calculateChildTimePurchaseLimits(5, 600, 40, null, 1_230))
        // Negative inputs give zero limits, never negative ones.
        assertEquals(ChildTimePurchaseLimits(0, 0), calculateChildTimePurchaseLimits(5, 600, -3, 10, -60))
        // Both expected values are the argument rounded down to a multiple of 5, so 4 leaves
        // nothing to select.
        assertEquals(45 to 0, selectableChildPurchaseMaximum(47) to selectableChildPurchaseMaximum(4))
        // The presets are taken from 5, 10, 15, 30 and 45 up to the given maximum; a maximum of 0
        // gives none.
        assertEquals(listOf(5, 10, 15, 30, 45), childPurchasePresetMinutes(45))
        assertEquals(listOf(5, 10), childPurchasePresetMinutes(10))
        assertEquals(emptyList<Int>(), childPurchasePresetMinutes(0))
    }

    @Test
    fun parentControllerChecksPinFormAndDurationBeforeTheServer() {
        // The saved credentials point at port 1 on localhost, and every check below throws before
        // any request is made.
        val controller = ParentTimeOverrideController(context)
        assertEquals("Введите 6 цифр", assertThrows(IllegalArgumentException::class.java) { controller.authenticate("12a456") }.message)
        val session = controller.authenticate("246810")
        assertEquals(ParentTimeAccessSession("246810"), session)
        assertEquals(
            "Выберите время от 5 до 120 минут",
            assertThrows(IllegalArgumentException::class.java) { controller.grant(session, 7) }.message,
        )
        // 125 is past the upper end; its message is not checked.
        assertThrows(IllegalArgumentException::class.java) { controller.grant(session, 125) }
    }
}
