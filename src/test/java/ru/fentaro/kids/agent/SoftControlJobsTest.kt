/*
 * Games and soft control against the server stand-in on a paired device: the accessibility service
 * given window events by the host, the restriction screen it opens, time bought there with stars,
 * an unlock asked of an adult, and the parent's unlimited time granted with the PIN.
 */
package ru.fentaro.kids.agent

import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fentaro.kids.agent.accessibility.SoftControlAccessibilityService
import ru.fentaro.kids.agent.accessibility.SoftControlRuntime
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.DeviceApiException
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.integration.RestrictedApplicationPurchaseController
import ru.fentaro.kids.agent.integration.restrictionPurchaseError
import ru.fentaro.kids.agent.integration.savePolicyCache
import ru.fentaro.kids.agent.integration.startPurchaseAttempt
import ru.fentaro.kids.agent.persistence.DeviceApplicationPolicyStore
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore

/**
 * Every test starts with this phone paired and its policies cached, with usage access and the
 * accessibility service enabled, and then drives the service by feeding it window events.
 */
@RunWith(RobolectricTestRunner::class)
class SoftControlJobsTest {
    @get:Rule
    val host = AppHost()
    private val context: Application = RuntimeEnvironment.getApplication()
    private val api = DeviceApiClient()
    private lateinit var credentials: DeviceCredentials
    /**
     * Both are set in pairAndConnect and used by each test.
     */
    private lateinit var service: SoftControlAccessibilityService

    @Before
    fun pairAndConnect() {
        val code = host.printed("Код привязки").substringAfterLast(':').filter(Char::isDigit)
        credentials = api.claimDevice(host.server.url, code, DeviceCredentialStore(context).installationId(), "Pixel 8", "0.2.4")
        DeviceCredentialStore(context).save(credentials)
        // Caches the policies read from the server in DeviceApplicationPolicyStore before the
        // service is created.
        api.savePolicyCache(credentials, api.readApplicationPolicies(credentials), DeviceApplicationPolicyStore(context))
        // Usage-stats access and the enabled accessibility service together are the control
        // grantControl sets up; the purchase test later sets the mode to MODE_IGNORED to withdraw
        // usage access.
        grantControl(AppOpsManager.MODE_ALLOWED)
        service = Robolectric.setupService(SoftControlAccessibilityService::class.java)
        // onServiceConnected is protected in AccessibilityService, so it is called through
        // reflection to run the service's connect logic.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

    @After
    fun disconnect() = service.onDestroy()

    private fun grantControl(usageMode: Int) {
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, usageMode)
        Settings.Secure.putString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${context.packageName}/${SoftControlAccessibilityService::class.java.name}",
        )
    }

    /**
     * A TYPE_WINDOW_STATE_CHANGED event for packageName, the way a change of foreground app
     * reaches the service.
     */
    private fun window(packageName: String) = service.onAccessibilityEvent(
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { this.packageName = packageName },
    )

    /**
     * Each call takes the next started activity off Robolectric's queue, so null means nothing was
     * started since the last call.
     */
    private fun started(): Intent? = shadowOf(context).nextStartedActivity

    /** The restriction screen the service asked for, opened as Android would open it. */
    private fun restrictionScreen(reason: RestrictionScreenReason): Pair<LimitReachedActivity, ComposeScreen> {
        val intent = checkNotNull(started()) { "Экран ограничения не открыт" }
        // The service names the reason in the restriction_reason extra as the enum constant's
        // name.
        assertEquals(reason.name, intent.getStringExtra("restriction_reason"))
        val screen = ComposeScreen(Robolectric.buildActivity(LimitReachedActivity::class.java, intent).setup())
        return screen.activity as LimitReachedActivity to screen
    }

    /** The paired child's workspace as MainActivity starts it. */
    private fun workspace(): ComposeScreen {
        AppModeStore(context).save(AppMode.CHILD)
        // Child mode plus a completed intro makes the launch skip pairing and onboarding.
        ChildOnboardingStore(context).markIntroCompleted(credentials.childId)
        val screen = host.launch()
        screen.waitFor("Приложения")
        return screen
    }

    /**
     * Advances the main looper's clock and runs the tasks due in that time, so minutes of play
     * pass without real waiting.
     */
    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * Polls the server's state in real time every 20 ms for up to 15 seconds, then fails with "Не
     * дождались".
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.nanoTime() + Duration.ofSeconds(15).toNanos()
        while (!condition()) {
            check(System.nanoTime() < deadline) { "Не дождались" }
            Thread.sleep(20)
        }
    }

    @Test
    fun starsBuyFifteenMinutesAndTheScreenReturnsWhenTheyAreUsed() {
        // The game has no open session, so the service asks for ACTIVE_SESSION_REQUIRED.
        window("com.example.blocks")
        val (purchase, screen) = restrictionScreen(RestrictionScreenReason.ACTIVE_SESSION_REQUIRED)
        screen.waitFor("15 мин. = 8 ★")
        screen.click("Купить 15 мин.")
        screen.waitUntil { purchase.isFinishing }
        // 15 minutes cost 8 stars: 40 available minus 8 leaves 32, and the runtime holds 900 000
        // ms for the game.
        assertEquals(32, api.readWallet(credentials).available)
        assertEquals("com.example.blocks" to 900_000L, SoftControlRuntime.snapshot().run { targetPackageName to remainingMillis })

        window("com.example.blocks")
        // Inside bought time, the game's window opens no screen.
        assertNull(started())
        idle(Duration.ofMinutes(5))
        // Five minutes of looper time reach the server as 300 used seconds.
        waitFor { api.listOpenGameSessions(credentials).single().usedSeconds == 300 }
        idle(Duration.ofMinutes(10))
        // Another ten minutes complete the fifteen bought, and the service opens TIME_EXPIRED.
        val (_, expired) = restrictionScreen(RestrictionScreenReason.TIME_EXPIRED)
        assertTrue(expired.shows("Цифровое время закончилось"))
        waitFor { api.listOpenGameSessions(credentials).isEmpty() }
        // The session is closed, and the balance stays at 32, so the stars were spent.
        assertEquals(32, api.readWallet(credentials).balance)
    }

    @Test
    fun gamesSectionBuysTimeOpensTheAppAndGivesTheStarsBack() {
        val game = ComponentName("com.example.blocks", "com.example.blocks.Main")
        val paint = ComponentName("com.example.paint", "com.example.paint.Main")
        shadowOf(context.packageManager).run {
            listOf(game, paint).forEach { app ->
                addActivityIfNotPresent(app)
                // Both apps appear as launcher activities; paint has no family policy until the
                // sync reports it.
                addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }
        val screen = workspace()
        screen.click("Приложения")
        screen.waitFor("5 ★ за 10 мин")
        // The sync showed the family the phone's applications, one it did not know among them.
        assertTrue(api.readApplicationPolicies(credentials).policies.any { it.applicationId == paint.packageName })
        screen.click("Кубики")
        screen.click("Купить время")
        screen.waitFor("15 мин. = 8 ★")
        screen.click("Купить 15 мин.")
        screen.waitFor("Осталось 15:00 • ")
        // After buying, the workspace starts the game's launcher activity and shows the countdown.
        assertEquals(game, started()?.component)
        assertEquals(32, api.readWallet(credentials).available)

        screen.click("Кубики")
        screen.click("Вернуть звёзды")
        screen.waitFor("Звёзды вернулись")
        screen.waitUntil { !screen.shows("Осталось") }
        // Returning the stars brings the wallet back to 40 and clears the runtime's target.
        assertEquals(40, api.readWallet(credentials).available)
        assertNull(SoftControlRuntime.snapshot().targetPackageName)
    }

    @Test
    fun appBlockedByTheFamilyShowsThatReasonAndLeavesForHome() {
        window("com.example.chat")
        val (activity, screen) = restrictionScreen(RestrictionScreenReason.BLOCKED_BY_FAMILY)
        assertTrue(screen.shows("Чат пока недоступно"))
        screen.click("Понятно")
        // "Понятно" starts the home screen and finishes the restriction activity.
        assertTrue(started()!!.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(activity.isFinishing)
        window("com.example.reader")
        window(context.packageName)
        // Another app and this app's own package start nothing.
        assertNull(started())
    }

    @Test
    fun adultAllowsTheAppTheChildAskedFor() {
        window("com.example.blocks")
        val (activity, screen) = restrictionScreen(RestrictionScreenReason.ACTIVE_SESSION_REQUIRED)
        screen.click("Попросить разрешить приложение")
        screen.waitFor("Просьба отправлена взрослым")
        host.server.answerRequest(host.printed("Просьба").split(' ')[1], allow = true)
        screen.waitUntil(Duration.ofSeconds(20)) { activity.isFinishing }
        window("com.example.blocks")
        assertNull(started())
    }

    @Test
    fun purchaseIsCappedByTheDayAndRefusedBeyondTheBalanceOrWithoutControl() = runBlocking {
        val controller = RestrictedApplicationPurchaseController(context)
        // The offer caps a purchase at 60 minutes for the day.
        assertEquals(60, controller.loadOffer("com.example.blocks").maximumMinutes)
        val refused = assertThrows(DeviceApiException::class.java) {
            // 3 × 3600 = 10 800 s, or 180 minutes, is more than the balance pays for, and the
            // server's refusal maps to the message below.
            runBlocking { startPurchaseAttempt(controller, "com.example.blocks", 3 * 3600) }
        }
        assertEquals("Не хватает звёзд для этой покупки", restrictionPurchaseError(refused))
        grantControl(AppOpsManager.MODE_IGNORED)
        // Without usage access the attempt fails with IllegalStateException on the phone itself.
        val unprepared = assertThrows(IllegalStateException::class.java) {
            runBlocking { startPurchaseAttempt(controller, "com.example.blocks", 600) }
        }
        assertEquals("Сначала взрослому нужно включить доступ к статистике использования", restrictionPurchaseError(unprepared))
        // Neither refused attempt spent a star.
        assertEquals(40, api.readWallet(credentials).available)
    }

    @Test
    fun wrongPinIsRefusedAndTheRightOneGrantsTimeTheServiceHonours() {
        val screen = workspace()
        screen.click("Помощь")
        // Any complete PIN opens the unlimited-time screen; the PIN is refused or accepted only
        // when the grant is asked for.
        fun unlock(pin: String) {
            screen.click("Настройки для взрослых")
            screen.type("PIN", pin)
            screen.click("Открыть")
            screen.waitFor("Безлимит на время")
            screen.click("Включить на 30 минут")
        }
        screen.click("Настройки для взрослых")
        screen.type("PIN", "24681")
        // A five-digit PIN can't be submitted: the click throws, and the dialog is cancelled.
        assertThrows(IllegalStateException::class.java) { screen.click("Открыть") }
        screen.click("Отмена")
        unlock("111111")
        screen.waitFor("Неверный PIN")
        screen.click("Закрыть")
        unlock("246810")
        screen.waitFor("∞ Безлимит включён")

        window("com.example.blocks")
        assertNull(started())
        window("com.example.chat")
        // Unlimited time lets the game through, but a family block still opens its restriction
        // screen.
        restrictionScreen(RestrictionScreenReason.BLOCKED_BY_FAMILY)
    }
}
