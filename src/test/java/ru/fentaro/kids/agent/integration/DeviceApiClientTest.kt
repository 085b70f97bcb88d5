/*
 * DeviceApiClient against the server stand-in (stubs/server) on 127.0.0.1, reached through the
 * server-address setting, under Robolectric with the HTTP PATCH host stand-in installed: one job
 * per feature group of the API, then the client's error paths.
 */
package ru.fentaro.kids.agent.integration

import java.io.File
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fentaro.kids.agent.AppRuntimeConfig
import stubs.host.HttpPatchSupport
import stubs.sdk.StandInProvider
import stubs.server.FamilyServer

/**
 * Runs DeviceApiClient against a FamilyServer built from family.json and started on a local port
 * before each test. The client finds that server through the API base URL system property, which
 * AppRuntimeConfig reads. The server's console output is captured so tests can read the pairing
 * and login codes it prints. Most tests pair a device first and then drive one feature group of
 * the API: wallet sessions, tasks, requests, adult sign-in, invitations, push, policies, calendar,
 * household or parent time. The last two tests give the client a fake DeviceHttpTransport to check
 * address validation and error-body parsing without a server.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceApiClientTest {
    /**
     * Lines the server prints, gathered through its console callback. A CopyOnWriteArrayList lets
     * lines be appended and read without extra locking.
     */
    private val console = CopyOnWriteArrayList<String>()
    private lateinit var server: FamilyServer
    private val api = DeviceApiClient()
    /**
     * This is a getter, so it is read on each use and sees the property set in startServer. A
     * plain val would be evaluated when the instance is built, before that property exists.
     */
    private val url get() = AppRuntimeConfig.serverUrl()

    @Before
    fun startServer() {
        // HttpPatchSupport is installed before the server starts and before any client call.
        HttpPatchSupport.install()
        server = FamilyServer(JSONObject(File("stubs/server/family.json").readText()), console = { console += it }).start()
        // This must come after start(), because server.url is only known once the server runs.
        System.setProperty(AppRuntimeConfig.API_BASE_URL_PROPERTY, server.url)
    }

    @After
    fun stopServer() {
        server.stop()
        // Clearing the property lets settingPicksTheServerAddress tell an unset value from a blank
        // one, and keeps it from leaking into other tests.
        System.clearProperty(AppRuntimeConfig.API_BASE_URL_PROPERTY)
    }

    private fun printedCode(prefix: String) = console.last { it.startsWith(prefix) }.substringAfterLast(':').filter(Char::isDigit)

    private fun op() = UUID.randomUUID().toString()

    private fun pair(): DeviceCredentials =
        api.claimDevice(url, printedCode("Код привязки"), "installation-1", "Pixel 8", "0.2.4")

    /**
     * Returns the thrown DeviceApiException so its statusCode and errorCode can be checked. The
     * test fails if the block returns normally or throws another type.
     */
    private fun apiError(block: () -> Unit) = assertThrows(DeviceApiException::class.java, block)

    @Test
    fun settingPicksTheServerAddress() {
        val stored = DeviceCredentials("https://old.example/", "d", "f", "c", "t")
        // The configured address replaces whatever address the stored credentials carried.
        assertEquals(server.url, stored.withConfiguredServerUrl().serverUrl)
        // A blank setting counts as unset, so the stored address is kept, with its trailing slash
        // removed.
        System.setProperty(AppRuntimeConfig.API_BASE_URL_PROPERTY, " ")
        assertEquals("https://old.example", stored.withConfiguredServerUrl().serverUrl)
        System.clearProperty(AppRuntimeConfig.API_BASE_URL_PROPERTY)
        // With no setting, the built-in address wins over the loopback argument.
        assertEquals("https://app.family-portal.example", AppRuntimeConfig.serverUrl("http://127.0.0.1:1"))
    }

    @Test
    fun pairsWithThePrintedCodeAndReportsStatus() {
        val code = printedCode("Код привязки")
        val credentials = api.claimDevice(url, code, "installation-1", "Pixel 8", "0.2.4")
        assertEquals(url, credentials.serverUrl)
        assertEquals("child-misha", credentials.childId)
        assertEquals("AGE_7_9", credentials.childAgeGroup)
        // reportStatus returns a nullable profile. A null result fails this equality instead of
        // throwing.
        assertEquals("Миша", api.reportStatus(credentials, mapOf("usage_access" to true), "0.2.4")?.displayName)
        val revisions = api.readSyncRevisions(credentials)
        assertEquals("Europe/Moscow", revisions.familyTimezone)
        // The code is spent: claiming it again is refused with the server's error.
        val reused = apiError { api.claimDevice(url, code, "installation-2", "Pixel 8", "0.2.4") }
        assertEquals(404, reused.statusCode)
        assertEquals("invalid_pairing_code", reused.errorCode)
    }

    @Test
    fun buysStartsAndSettlesAGameSessionFromTheWallet() {
        val credentials = pair()
        val policy = api.listApplicationPolicies(credentials).single { it.applicationId == "com.example.blocks" }
        assertEquals(40, api.readWallet(credentials).available)
        // 1200 seconds of play, under a new operation id.
        val purchase = QueuedSessionPurchase("com.example.blocks", 1200, op(), 0L)
        val reserved = api.purchaseGameSession(credentials, purchase)
        assertEquals("RESERVED", reserved.status)
        assertEquals(policy.tariffPoints!! * 1200 / policy.tariffUnitSeconds!!, reserved.reservedStars)
        // Sending the same purchase, with the same operation id, again is flagged as a replay and
        // reserves nothing more: the wallet stays at 30.
        assertTrue(api.purchaseGameSession(credentials, purchase).replayed)
        assertEquals(30, api.readWallet(credentials).available)
        assertEquals(listOf(reserved.id), api.listOpenGameSessions(credentials).map { it.id })
        assertEquals("ACTIVE", api.startGameSession(credentials, reserved.id).status)
        assertEquals(300, api.reportGameSessionUsage(credentials, reserved.id, 300, op()).usedSeconds)
        // Settling after 600 of the 1200 reserved seconds captures half of the 10 reserved stars
        // and refunds the other 5. That leaves a balance of 35 and 5 spent today.
        val settled = api.settleGameSession(credentials, reserved.id, 600, op())
        assertEquals(5, settled.capturedStars)
        assertEquals(5, settled.refundedStars)
        val wallet = api.readWallet(credentials)
        assertEquals(35, wallet.balance)
        assertEquals(5, wallet.spentToday)
        // The newest wallet entry comes first and records the capture as a debit.
        assertEquals(-5, wallet.entries.first().balanceDelta)
        assertTrue(api.listOpenGameSessions(credentials).isEmpty())
        // More than the wallet holds is refused with the code the app reacts to.
        val tooMuch = apiError { api.purchaseGameSession(credentials, purchase.copy(durationSeconds = 36_000, operationId = op())) }
        assertEquals("insufficient_stars", tooMuch.errorCode)
    }

    @Test
    fun listsAndSubmitsTasks() {
        val credentials = pair()
        val bed = api.listTasks(credentials).single { it.title == "Заправить кровать" }
        val homework = api.listTasks(credentials).single { it.title == "Сделать уроки" }
        // Submitting this task completes it at once and pays 3 stars, taking the balance from 40
        // to 43. Homework instead passes through IN_PROGRESS and PENDING_APPROVAL.
        val done = api.transitionTask(credentials, QueuedTaskAction(bed.id, DeviceTaskAction.SUBMIT, op(), 0L))
        assertEquals("COMPLETED", done.status)
        assertEquals(43, api.readWallet(credentials).balance)
        val started = api.transitionTask(credentials, QueuedTaskAction(homework.id, DeviceTaskAction.START, op(), 0L))
        assertEquals("IN_PROGRESS", started.status)
        assertEquals("PENDING_APPROVAL", api.transitionTask(credentials, QueuedTaskAction(homework.id, DeviceTaskAction.SUBMIT, op(), 0L)).status)
        // A completed task drops out of the list.
        assertFalse(api.listTasks(credentials).any { it.id == bed.id })
    }

    @Test
    fun createsChildRequestsWithinTheFamilyRules() {
        val credentials = pair()
        val request = api.createChildRequest(credentials, "STARS", "  Можно звёзд?  ")
        assertEquals("OPEN", request.status)
        // The server trims the message.
        assertEquals("Можно звёзд?", request.message)
        val snapshot = api.readChildRequests(credentials)
        assertEquals(listOf(request.id), snapshot.requests.map { it.id })
        assertTrue(snapshot.settings.starsEnabled)
        val unlock = api.createChildRequest(credentials, "APP_UNLOCK", null, "com.example.chat")
        // The request carries the application's name, resolved by the server from the package id.
        assertEquals("Чат", unlock.targetApplicationName)
        assertEquals("application_already_allowed", apiError { api.createChildRequest(credentials, "APP_UNLOCK", null, "com.example.reader") }.errorCode)
        // A second STARS request right after the first falls within the family's cooldown.
        assertEquals("child_request_cooldown", apiError { api.createChildRequest(credentials, "STARS", null) }.errorCode)
    }

    @Test
    fun signsAnAdultInWithTheEmailedCodeAndLinksAProvider() {
        // The padded address is accepted when the code is requested; the code is then checked
        // against the trimmed one.
        api.requestAdultLoginCode(url, " anna@example.org ")
        val tokens = api.verifyAdultLoginCode(url, "anna@example.org", printedCode("Код входа"))
        val refreshed = api.refreshAdultSession(url, tokens.refreshToken)
        assertNotEquals(tokens.accessToken, refreshed.accessToken)
        // Refresh rotates the tokens, so the spent refresh token is refused with 401.
        assertEquals(401, apiError { api.refreshAdultSession(url, tokens.refreshToken) }.statusCode)
        assertTrue("yandex" in api.nativeIdentityAvailability(url))
        // A token as the Yandex ID SDK's stand-in issues it (stubs/sdk), which the server stand-in checks.
        val yandexToken = StandInProvider.issue(JSONObject().put("service", "yandex").put("login", "anna.yandex"))
        // A provider login not yet linked to an adult yields EmailRequired with a proof. The cast
        // fails the test on any other result.
        val proof = api.verifyNativeYandex(url, yandexToken) as AndroidNativeAuthResult.EmailRequired
        api.requestAdultLoginCode(url, "anna@example.org")
        // The proof plus a fresh email code links the provider login, after which the same token
        // signs the adult in directly.
        api.linkNativeIdentity(url, "anna@example.org", printedCode("Код входа"), proof.proof)
        assertTrue(api.verifyNativeYandex(url, yandexToken) is AndroidNativeAuthResult.Authenticated)
        // Logout takes the rotated refresh token, since the first one is already spent.
        api.logoutAdultSession(url, refreshed.refreshToken)
        assertEquals("invalid_login_code", apiError { api.verifyAdultLoginCode(url, "anna@example.org", "000000") }.errorCode)
    }

    @Test
    fun invitedAdultSetsProfileAndRevokesTheChildDevice() {
        val documents = api.familyInvitationDocuments(url)
        assertEquals(3, documents.terms.version)
        // Accepting requires the id of the current terms document.
        val accepted = api.acceptFamilyInvitation(url, "invite-papa-7f3c9a1e5b2d4c60", documents.terms.id)
        assertTrue(accepted.needsProfile)
        api.updateInvitedAdultProfile(url, accepted.tokens.accessToken, accepted.familyId, accepted.memberId, " Павел ", null, null)
        // The display name is stored trimmed.
        assertTrue(api.listDevProfiles(url, "").any { it.id == accepted.memberId && it.displayName == "Павел" })
        val credentials = pair()
        // The adult's access token revokes the child's device, after which its device token is
        // rejected.
        api.revokeChildDevice(url, accepted.tokens.accessToken, credentials)
        assertEquals("invalid_device_token", apiError { api.readWallet(credentials) }.errorCode)
        assertTrue(api.confirmDeviceErasure(url, credentials.deviceToken))
    }

    @Test
    fun registersPushSubscriptionsAndReceipts() {
        val credentials = pair()
        assertTrue(api.registerPushSubscription(credentials, "fcm-1", "0.2.4", "15").enabled)
        val tokens = api.createDevAdultSession(url, "adult-anna")
        val receipt = api.registerAdultPushSubscription(url, tokens.accessToken, "fcm-1", null, "0.2.4", "15")
        // Registering again with the receipt returns an equal receipt, not a new one.
        assertEquals(receipt, api.registerAdultPushSubscription(url, tokens.accessToken, "fcm-1", receipt.receiptToken, "0.2.4", "15"))
        api.acknowledgeAdultPushDelivery(url, "delivery-1", receipt.receiptToken)
        api.unregisterAdultPushSubscription(url, tokens.accessToken, "fcm-1")
        // After unregistering, the receipt no longer authenticates delivery acknowledgements.
        assertEquals(401, apiError { api.acknowledgeAdultPushDelivery(url, "delivery-2", receipt.receiptToken) }.statusCode)
    }

    @Test
    fun confirmsPolicyRevisionsAndReportsApplications() {
        // Credentials here come from a dev session, without a pairing code.
        val credentials = api.createDevChildSession(url, "child-misha", "installation-2", "Tablet", "0.2.4", emptyMap())
        val read = api.readApplicationPolicies(credentials)
        api.confirmApplicationPolicyCache(credentials, read.revision!!)
        val reported = listOf(ReportedDeviceApplication("com.example.paint", "Рисование", false, recommendedMode = "BLOCKED"))
        // The count matches the one application reported.
        assertEquals(1, api.replaceApplications(credentials, reported))
        // Replacing applications moves the policy revision, so confirming the old one conflicts.
        assertEquals(409, apiError { api.confirmApplicationPolicyCache(credentials, read.revision!!) }.statusCode)
        // The reported recommended mode becomes the policy mode for that new application.
        assertEquals("BLOCKED", api.listApplicationPolicies(credentials).single { it.applicationId == "com.example.paint" }.mode)
        // Nothing is asserted; the call passes as long as it does not throw.
        api.replaceApplicationActivity(credentials, LocalDate.now().toString(), listOf(ReportedApplicationActivity("com.example.paint", 2, 120, 0)))
    }

    @Test
    fun listsTheWeekWithReminders() {
        val credentials = pair()
        val monday = LocalDate.of(2025, 1, 6)
        val items = api.listCalendar(credentials, monday.toString(), monday.plusDays(6).toString())
        assertEquals(5, items.count { it.title == "Школа" })
        val swimming = items.first { it.title == "Бассейн" }
        assertEquals("2025-01-07T17:00+03:00", swimming.startsAt)
        val reminder = swimming.reminders.single()
        assertEquals(credentials.childId, reminder.recipientId)
        // Reminders fire before the start, so the offset is negative.
        assertEquals(-15, reminder.offsetMinutes)
        assertTrue(items.single { it.title.startsWith("День рождения") }.allDay)
        // The reaction key is the item id, the lead minutes and the recipient id joined by colons.
        api.reportScheduleReminderReaction(credentials, "${swimming.id}:15:${credentials.childId}", "ACKNOWLEDGED", null, op())
    }

    @Test
    fun editsOwnHouseholdItemsAndStreamsChanges() = runBlocking {
        val credentials = pair()
        // An unlimited channel means send never suspends the collector.
        val updates = Channel<Unit>(Channel.UNLIMITED)
        // Not a child of this test's scope: the blocking read ends when the server stops.
        CoroutineScope(Dispatchers.IO).launch { api.shoppingUpdates(credentials).collect(updates::send) }
        // The first emission arrives before any edit, so the add below happens while the stream is
        // connected.
        withTimeout(10_000) { updates.receive() }
        api.addHouseholdItem(credentials, "item-ball", "wish", "Мяч")
        // This emission is the one caused by the add.
        withTimeout(10_000) { updates.receive() }
        api.editHouseholdItem(credentials, "item-ball", "Футбольный мяч")
        val rows = api.listHousehold(credentials)
        assertEquals("Футбольный мяч", rows.single { it.id == "item-ball" }.title)
        assertEquals("Анна", rows.single { it.id == "item-milk" }.author.displayName)
        // The child may edit only items they authored; this item belongs to an adult.
        assertEquals("household_item_forbidden", apiError { api.editHouseholdItem(credentials, "item-milk", "Кефир") }.errorCode)
        api.deleteHouseholdItem(credentials, "item-ball")
        assertFalse(api.listHousehold(credentials).any { it.id == "item-ball" })
    }

    @Test
    fun grantsParentTimeWithThePin() {
        val credentials = pair()
        assertNull(api.readActiveParentTimeOverride(credentials))
        // A wrong PIN is refused before any override exists.
        assertEquals("invalid_parent_pin", apiError { api.submitParentTimeOverride(credentials, op(), "000000", 30) }.errorCode)
        val granted = api.submitParentTimeOverride(credentials, op(), "246810", 30)
        assertEquals("Анна", granted.parentName)
        // A 30-minute grant spans 1800 seconds.
        assertEquals(30 * 60L, granted.endsAtEpochSeconds - granted.startsAtEpochSeconds)
        assertEquals(granted, api.readActiveParentTimeOverride(credentials))
    }

    @Test
    fun refusesAMalformedServerAddressBeforeAnyRequest() {
        // Any request reaching this transport throws, which proves that validation happens before
        // sending.
        val offline = DeviceApiClient(object : DeviceHttpTransport {
            override fun execute(request: DeviceHttpRequest): DeviceHttpResponse = error("no request may be sent")
        })
        // The addresses are refused in turn for a wrong scheme, a missing host, a query string and
        // a missing scheme.
        listOf("ftp://127.0.0.1", "http://", "http://127.0.0.1/?q=1", "127.0.0.1:8080").forEach { address ->
            val refused = apiError { offline.requestAdultLoginCode(address, "anna@example.org") }
            // Null status and error code mark a refusal made by the client, not by a server.
            assertNull(refused.statusCode)
            assertNull(refused.errorCode)
        }
    }

    @Test
    fun errorBodyBecomesTheExceptionCodeAndMessage() {
        // Every request gets the same fixed status and body, whatever the call.
        fun failing(status: Int, body: String) = DeviceApiClient(object : DeviceHttpTransport {
            override fun execute(request: DeviceHttpRequest) = DeviceHttpResponse(status, body)
        })
        val coded = apiError { failing(409, """{"error":{"code":"insufficient_stars","message":"Мало звёзд"}}""").logoutAdultSession(url, "r") }
        assertEquals(409, coded.statusCode)
        assertEquals("insufficient_stars", coded.errorCode)
        assertEquals("Мало звёзд", coded.message)
        // A body that is not the JSON error shape leaves errorCode null, and the message falls
        // back to one built from the status.
        val bare = apiError { failing(502, "<html>").logoutAdultSession(url, "r") }
        assertNull(bare.errorCode)
        assertEquals("Сервер вернул HTTP 502", bare.message)
    }
}
